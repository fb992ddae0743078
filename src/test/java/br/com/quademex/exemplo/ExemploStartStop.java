package br.com.quademex.exemplo;

import br.com.quademex.hibernate.HibernateStartStop;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Listener do exemplo: configura a saída do log4j no console antes de o Hibernate subir
 */
public class ExemploStartStop extends HibernateStartStop {

	@Override
	public void init() {
		BasicConfigurator.resetConfiguration();
		BasicConfigurator.configure();
		Logger.getRootLogger().setLevel(Level.INFO);
	}
}
