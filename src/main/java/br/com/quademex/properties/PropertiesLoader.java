package br.com.quademex.properties;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Lê as chaves do arquivo config.properties da aplicação, no classpath
 */
public final class PropertiesLoader {

	private static final String ARQUIVO = "/config.properties";

	private static Logger logger = Logger.getLogger(PropertiesLoader.class.getCanonicalName());

	/**
	 * @return o valor da chave, ou null quando a chave ou o arquivo não existem
	 */
	public static String getValor(String chave) {
		Properties properties = new Properties();
		try (InputStream in = PropertiesLoader.class.getResourceAsStream(ARQUIVO)) {
			if (in != null) {
				properties.load(in);
			}
		} catch (IOException e) {
			logger.error("Erro ao ler " + ARQUIVO, e);
		}
		return properties.getProperty(chave);
	}
}
