/*
 * Spreads one Hibernate transaction over the JSF lifecycle. getPhaseId returns ANY_PHASE, so both
 * callbacks run for every phase. The transaction begins before RESTORE_VIEW and is committed after
 * INVOKE_APPLICATION or RENDER_RESPONSE. The session is closed only after RENDER_RESPONSE. A
 * failed commit is rolled back, logged, written into the request map and turned into navigation to
 * an error page.
 */
package br.com.quademex.jsf.phaselistener;

import br.com.quademex.hibernate.HibernateUtil;
import br.com.quademex.properties.PropertiesLoader;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

import javax.faces.application.NavigationHandler;
import javax.faces.context.FacesContext;
import javax.faces.event.PhaseEvent;
import javax.faces.event.PhaseId;
import javax.faces.event.PhaseListener;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * PhaseListener que abre a transação do hibernate no RESTORE_VIEW, faz o commit ao final da requisição e fecha a sessão após o RENDER_RESPONSE
 */
public class HibernatePhaseListener implements PhaseListener {
	
	private Logger logger = Logger.getLogger(HibernatePhaseListener.class.getCanonicalName());
	
	private static final long serialVersionUID = 3989771353855764092L;
	
	@Override
	public void afterPhase(PhaseEvent event) {
		try {
			HttpServletResponse response = (HttpServletResponse) event.getFacesContext().getExternalContext().getResponse();
			// && binds tighter than ||, so this commits after RENDER_RESPONSE whenever a
			// transaction is active. After INVOKE_APPLICATION it commits only when a content type
			// is already set on the response.
			if (((event.getPhaseId() == PhaseId.RENDER_RESPONSE) || ((event.getPhaseId() == PhaseId.INVOKE_APPLICATION)) && response.getContentType() != null) && HibernateUtil.transactionIsActive()) {
				HibernateUtil.commitTransaction();
			}
		} catch (Exception ex) {
			HibernateUtil.rollbackTransaction();
			final FacesContext fc = FacesContext.getCurrentInstance();
			final Map<String, Object> requestMap = fc.getExternalContext().getRequestMap();
			final NavigationHandler nav = fc.getApplication().getNavigationHandler();
			if(HibernateUtil.transactionIsActive()) {
				HibernateUtil.commitTransaction();
			}
			logger.log(Level.FATAL, "Critical Exception!", ex);
			requestMap.put("stackTrace", stack2string(ex));
			requestMap.put("exceptionMessage", "Cause: " + ex.getCause() + "<br/>" + "LocalizedMessage: " + ex.getLocalizedMessage() + "<br/>" + "Message: " + ex.getMessage());
			String erroPage = "/pages/erro/erro.xhtml";
			if(PropertiesLoader.getValor("conf.erroPage") != null) {
				erroPage = PropertiesLoader.getValor("conf.erroPage");
			}
			// fromAction is null and the page path is the outcome; renderResponse then makes JSF
			// go straight to the render phase.
			nav.handleNavigation(fc, null, erroPage);
			fc.renderResponse();
		} finally {
			// Closing only after the last phase keeps one session open through every earlier phase
			// of the same request.
			if (event.getPhaseId() == PhaseId.RENDER_RESPONSE) {
				HibernateUtil.closeSession();
			}
		}
	}

	@Override
	public void beforePhase(PhaseEvent event) {
		if (event.getPhaseId() == PhaseId.RESTORE_VIEW) {
			// An already active transaction is reused instead of starting another.
			if(!HibernateUtil.transactionIsActive()) {
				HibernateUtil.beginTransaction();
			}
		}
	}

	@Override
	public PhaseId getPhaseId() {
		return PhaseId.ANY_PHASE;
	}

	private static String stack2string(Throwable t) {
		try {
			final StringWriter sw = new StringWriter();
			final PrintWriter pw = new PrintWriter(sw);
			t.printStackTrace(pw);
			return sw.toString();
		} catch (Exception e2) {
			return "bad stack2string";
		}
	}
}
