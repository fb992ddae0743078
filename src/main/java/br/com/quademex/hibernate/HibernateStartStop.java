package br.com.quademex.hibernate;

import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Logger;

/**
 * ServletContextListener que da start na sessionFactory assim que o servidor sobe ao invés de da start somente quando é feita a primeira requisição
 * E fecha a conexão na destruição do server
 */
public abstract class HibernateStartStop implements ServletContextListener {

	private Logger logger = Logger.getLogger(HibernateStartStop.class.getCanonicalName());
	
	/**
	 * Método que será chamado ao inicializer do servidor: deve conter as configurações iniciais do projeto
	 */
	public abstract void init();

	@Override
	public void contextDestroyed(ServletContextEvent sce) {
		try {
			HibernateUtil.closeSession();

			Enumeration<Driver> e = DriverManager.getDrivers();
			while(e.hasMoreElements()) {
				DriverManager.deregisterDriver(e.nextElement());
			}
		} catch(SQLException ex) {
			logger.info("Could not deregister driver:".concat(ex.getMessage()));
		}
	}

	@Override
	public void contextInitialized(ServletContextEvent sce) {
		init();
		HibernateUtil.getSessionFactory();
	}
}
