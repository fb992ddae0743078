package br.com.quademex.hibernate;

import java.sql.Types;

import org.hibernate.dialect.SQLServer2005Dialect;
import org.hibernate.type.StandardBasicTypes;

/**
 * Classe extendida do SQLServer2005Dialect que mapeia os tipos CHAR, NCHAR, LONGVARCHAR e LONGNVARCHAR para String
 */
public class MySQLServerDialect extends SQLServer2005Dialect {

    public MySQLServerDialect() {
		registerHibernateType(Types.CHAR, StandardBasicTypes.STRING.getName());
		registerHibernateType(Types.LONGVARCHAR, StandardBasicTypes.STRING.getName());
		registerHibernateType(Types.LONGNVARCHAR, StandardBasicTypes.STRING.getName());
		registerHibernateType(Types.NCHAR, StandardBasicTypes.STRING.getName());
	}
    
}
