package br.com.quademex.hibernate.query;

import java.io.Serializable;

/**
 * Classe base que obriga as classes de resultado de consulta a serem serializables
 */
public abstract class QueryResult implements Serializable {
}
