/*
 * Wraps each request that passes through the filter in one Hibernate transaction. doFilter begins
 * the transaction, runs the rest of the chain and commits. On any exception it rolls back and
 * forwards to an error page, with the failure details stored as request attributes. The session is
 * closed after every request, whatever the outcome. Subclasses supply init(), which runs at filter
 * start-up before the session factory is built.
 */
package br.com.quademex.jsf;

import br.com.quademex.hibernate.HibernateUtil;
import br.com.quademex.properties.PropertiesLoader;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Enumeration;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.log4j.Logger;

/**
 * Filtro que abre e fecha a sessão do hibernate a cada request
 * @deprecated Utilize: {@code HibernatePhaseListener extends PhaseListener}
 */
@Deprecated
public abstract class FilterJSF implements Filter {

	private Logger logger = Logger.getLogger(FilterJSF.class.getCanonicalName());

	@Override
	public void doFilter (ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		try {
			request.setCharacterEncoding("UTF-8");
			
			// An already open transaction is reused instead of starting another, and it is still
			// committed below.
			if(!HibernateUtil.transactionIsActive()) {
				HibernateUtil.beginTransaction();
			}

			chain.doFilter(request, response);
			HibernateUtil.commitTransaction();
		} catch(Exception e) {
			HibernateUtil.rollbackTransaction();
			logger.error(e.getMessage(), e);
			String erroPage = "/pages/error/error.jsp";
			// When the conf.erroPage property is set, it replaces the default error page path.
			if(PropertiesLoader.getValor("conf.erroPage") != null) {
				erroPage = PropertiesLoader.getValor("conf.erroPage");
			}

			RequestDispatcher rd = request.getRequestDispatcher(erroPage);
			request.setAttribute("erro", e.getLocalizedMessage() + "<br/>" + e.getMessage() + "<br/>" + e.getCause() + "<br/>" + Arrays.toString(e.getStackTrace()));
			String stack = stack2string(e);
			// Keeps the trace from the first "Caused by:" onward. If that text is missing or sits
			// at index 0, the whole trace is kept.
			if(stack.indexOf("Caused by:") > 0) {
				stack = stack.substring(stack.indexOf("Caused by:"));
			}
			request.setAttribute("stackTrace", stack);
			rd.forward(request, response);
		} finally {
			HibernateUtil.closeSession();
		}
	}
	
	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		// The subclass configuration must run before getSessionFactory, which builds the factory
		// here rather than on the first request.
		init();
		HibernateUtil.getSessionFactory();
	}
	
	@Override
	public void destroy() {
		try {
			HibernateUtil.closeSession();

			Enumeration<Driver> e = DriverManager.getDrivers();
			// A single SQLException ends the loop, so drivers after the one that failed stay
			// registered; the failure is only logged at info level.
			while(e.hasMoreElements()) {
				DriverManager.deregisterDriver(e.nextElement());
			}
		} catch(SQLException ex) {
			logger.info("Could not deregister driver:".concat(ex.getMessage()));
		}
	}

	/**
	 * Método que será chamado ao inicializer do servidor: deve conter as configurações iniciais do projeto
	 */
	public abstract void init();

	private static String stack2string(Exception e) {
		try {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			return sw.toString();
		} catch (Exception e2) {
			return "bad stack2string";
		}
	}
}
