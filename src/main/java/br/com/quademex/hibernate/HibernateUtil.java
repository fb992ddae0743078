package br.com.quademex.hibernate;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.AvailableSettings;
import org.hibernate.cfg.Configuration;
import org.hibernate.context.internal.ManagedSessionContext;

/**
 * Mantém a SessionFactory única da aplicação, criada do hibernate.cfg.xml, e a sessão de cada thread,
 * que é a sessão corrente da SessionFactory ({@code getSessionFactory().getCurrentSession()})
 */
public final class HibernateUtil {

	private static SessionFactory sessionFactory;

	public static synchronized SessionFactory getSessionFactory() {
		if (sessionFactory == null) {
			sessionFactory = new Configuration().configure()
					.setProperty(AvailableSettings.CURRENT_SESSION_CONTEXT_CLASS, "managed")
					.buildSessionFactory();
		}
		return sessionFactory;
	}

	/**
	 * Abre a sessão da thread, quando ela não tem uma, e inicia a transação
	 */
	public static void beginTransaction() {
		if (!ManagedSessionContext.hasBind(getSessionFactory())) {
			ManagedSessionContext.bind(getSessionFactory().openSession());
		}
		getSessionFactory().getCurrentSession().beginTransaction();
	}

	public static boolean transactionIsActive() {
		return ManagedSessionContext.hasBind(getSessionFactory()) && getSessionFactory().getCurrentSession().getTransaction().isActive();
	}

	public static void commitTransaction() {
		if (transactionIsActive()) {
			getSessionFactory().getCurrentSession().getTransaction().commit();
		}
	}

	public static void rollbackTransaction() {
		if (transactionIsActive()) {
			getSessionFactory().getCurrentSession().getTransaction().rollback();
		}
	}

	/**
	 * Fecha e esquece a sessão da thread, quando ela tem uma
	 */
	public static void closeSession() {
		Session session = ManagedSessionContext.unbind(getSessionFactory());
		if (session != null) {
			session.close();
		}
	}
}
