package com.core.cbx.database;

import java.io.InputStream;

import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;

/**
 * The MyBatis configuration (mybatis-config.xml and the mapper files it names).
 */
public class SessionFactory {

	/**
	 * Built when the class loads. A missing or invalid mybatis-config.xml fails class
	 * initialisation, and every later use of the class fails too.
	 */
	private static final SessionFactory INSTANCE = new SessionFactory();

	private final SqlSessionFactory sqlSessionFactory;

	private SessionFactory() {
		InputStream in = SessionFactory.class.getClassLoader().getResourceAsStream("mybatis-config.xml");
		sqlSessionFactory = new SqlSessionFactoryBuilder().build(in);
	}

	public static SessionFactory getInstance() {
		return INSTANCE;
	}

	public SqlSessionFactory getSqlSessionFactory() {
		return sqlSessionFactory;
	}

	/**
	 * @return whether a statement of that id is configured
	 */
	public boolean hasQueryId(String queryId) {
		return sqlSessionFactory.getConfiguration().hasStatement(queryId);
	}
}
