package br.com.quademex.exemplo;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Sobe o Jetty com a aplicação web de exemplo (src/test/webapp) na porta 8080, ou na porta dada como argumento
 */
public class Servidor {

	public static void main(String[] args) throws Exception {
		iniciar(aplicacao(), args.length > 0 ? Integer.parseInt(args[0]) : 8080).join();
	}

	public static WebAppContext aplicacao() {
		return new WebAppContext("src/test/webapp", "/");
	}

	public static Server iniciar(Handler aplicacao, int porta) throws Exception {
		Server server = new Server(porta);
		server.setHandler(aplicacao);
		server.start();
		return server;
	}
}
