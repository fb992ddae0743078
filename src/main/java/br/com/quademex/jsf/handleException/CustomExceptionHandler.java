/*
 * Takes over JSF's handling of queued exceptions. For each unhandled event it rolls back any
 * active transaction, logs the exception, describes it in the request map and redirects to an
 * error page. It then removes the event from the queue and closes the Hibernate session. Only
 * events this loop leaves in the queue reach the wrapped handler, which is called once at the end.
 * Faces file-not-found failures, recognised by their message text, get a short page-not-found
 * description instead of a full trace.
 */
package br.com.quademex.jsf.handleException;

import br.com.quademex.hibernate.HibernateUtil;
import br.com.quademex.properties.PropertiesLoader;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

import javax.faces.FacesException;
import javax.faces.application.NavigationHandler;
import javax.faces.context.ExceptionHandler;
import javax.faces.context.ExceptionHandlerWrapper;
import javax.faces.context.FacesContext;
import javax.faces.event.ExceptionQueuedEvent;
import javax.faces.event.ExceptionQueuedEventContext;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Classe para manipular TODAS as exceções do JSF, dando rollback na conexão do hibernate, encherem o requestMap do JSF para serem apresentados na página de erro e abrir a página de tratamento de erro para o usuário
 */
public class CustomExceptionHandler extends ExceptionHandlerWrapper {

	private static final Logger log = Logger.getLogger(CustomExceptionHandler.class.getCanonicalName());

	private ExceptionHandler wrapped;

	/**
	 * The constructor is package-private, so only code in this package can wrap a handler.
	 */
	CustomExceptionHandler(ExceptionHandler wrapped) {
		this.wrapped = wrapped;
	}

	@Override
	public ExceptionHandler getWrapped() {
		return wrapped;
	}

	@Override
	public void handle() throws FacesException {
		final Iterator<ExceptionQueuedEvent> i = getUnhandledExceptionQueuedEvents().iterator();
		while (i.hasNext()) {
			final ExceptionQueuedEvent event = i.next();
			final ExceptionQueuedEventContext context = (ExceptionQueuedEventContext) event.getSource();

			final Throwable throwable = context.getException();
			final FacesContext fc = FacesContext.getCurrentInstance();
			final Map<String, Object> requestMap = fc.getExternalContext().getRequestMap();
			final NavigationHandler nav = fc.getApplication().getNavigationHandler();
			String erroPage = "/pages/error/error.xhtml";
			if(PropertiesLoader.getValor("conf.erroPage") != null) {
				erroPage = PropertiesLoader.getValor("conf.erroPage");
			}

			// String.valueOf turns a null message into the text "null". Stripping the EL
			// delimiters turns "#{bean.save}: failed" into "bean.save: failed".
			String causeAux = String.valueOf(throwable.getLocalizedMessage());
			causeAux = causeAux.replace("#{", "");
			causeAux = causeAux.replace("}", "");

			// When a servlet path is known, the text gains a page prefix, for example "Page:
			// /orders.xhtml<br/>bean.save: failed".
			if (fc != null && fc.getExternalContext() != null && fc.getExternalContext().getRequestServletPath() != null && !fc.getExternalContext().getRequestServletPath().isEmpty()) {
				causeAux = "Page: " + fc.getExternalContext().getRequestServletPath() + "<br/>" + causeAux;
			}

			try {
				if(HibernateUtil.transactionIsActive()) {
					HibernateUtil.rollbackTransaction();
				}
				// Lowercasing the message lets the class-name check match whatever case the
				// message uses.
				if (throwable != null && String.valueOf(throwable.getMessage()).toLowerCase().indexOf("com.sun.faces.context.facesfilenotfoundexception") < 0) {
					log.log(Level.FATAL, "Critical Exception!", throwable);
					requestMap.put("stackTrace", stack2string(throwable));
					requestMap.put("cause", throwable.getCause());
					requestMap.put("exceptionMessage", "LocalizedMessage: " + causeAux + "<br/>" + "Message: " + throwable.getMessage());
				} else {
					requestMap.put("stackTrace", "");
					requestMap.put("exceptionMessage", "");
					requestMap.put("cause", "Página não encontrada!");
				}
				nav.handleNavigation(fc, erroPage, "");

				fc.renderResponse();
				// The cleaned message is URL-encoded and sent to the error page in the cause query
				// parameter, alongside the request-map attributes set above.
				fc.getExternalContext().redirect(fc.getExternalContext().encodeRedirectURL(fc.getExternalContext().getRequestContextPath() + erroPage + "?cause=" + URLEncoder.encode(causeAux, "UTF-8"), null));
				fc.responseComplete();
			} catch (Exception e) {
				log.log(Level.ERROR, "Erro ao abrir a página de erro!", e);
			} finally {
				// The event is removed in finally, so it is consumed even if the redirect failed,
				// and the wrapped handler never sees it.
				i.remove();
				HibernateUtil.closeSession();
			}
		}
		getWrapped().handle();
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
