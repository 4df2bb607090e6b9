/*
 * Builds a URL query string that starts with "?" and appends name=value pairs in the order the add
 * methods are called, separated by "&". Values are appended as given, with no encoding, and a
 * repeated call adds the same name again. For example, addStart(0) and then addCount("10") give
 * "?start=0&count=10".
 */
package com.hp.tpd.resources.index.web.v1.service;

import java.util.List;

class UrlQueryBuilder {

	private static final String QUERY_START = "?";
	private static final String QUERY_SEP = "&";
	private static final String QUERY_EQUALS = "=";
	private static final String FIELDS = "fields";
	private static final String SORT = "sort";
	public static final String START = "start";
	public static final String COUNT = "count";
	public static final String FILTER = "filter";
    private static final String REFERENCE_UID = "referenceUid";
    private static final String PADDING = "padding";
	private static final String CATEGORY = "category";
	private static final String QUERY = "query";
	private static final String USER_QUERY = "userQuery";
	private static final String LIST_UID = "listUID";
			
	/**
	 * Holds the "?" from the start, so toString on a fresh builder returns "?".
	 */
	private StringBuilder urlQueryBuffer = null;
	/**
	 * Stays false until the first pair is added, so no "&" comes before the first pair.
	 */
	private boolean placeSeparator = false;
	
	public UrlQueryBuilder(){
		urlQueryBuffer = new StringBuilder(QUERY_START);
	}

	/**
	 * Each value becomes its own category pair, and an empty list adds nothing.
	 */
	public void addCategory(List<String> values) {
		for(String value : values) add(CATEGORY, value);
	}
	
	public void addFields(String value) {
		add(FIELDS, value);
	}

	public void addSort(String value) {
		add(SORT, value);
	}

	/**
	 * A null Integer is appended as the text "null".
	 */
	public void addStart(Integer value) {
		add(START, value);
	}

	public void addCount(String value) {
		add(COUNT, value);
	}

	public void addFilter(String value) {
		add(FILTER, value);
	}

    public void addReferenceUID(String value) {
        add(REFERENCE_UID, value);
    }

    public void addPadding(Integer value) {
        add(PADDING, value);
    }

    /**
	 * add a Boolean Query Language string
     * @param operator - String expression of query operator [and, or, not] (must not be null)
     * @param bqlQueries - bql queries (must not be null) that will be joined by the provided operator in advent of multiple bql queries.
     */
	public void addBql(String operator, String... bqlQueries) {
		// Skips null queries and puts the operator only between kept ones, so ("and", "a", null,
		// "b") gives "query=a and b". If every query is null, "query=" is still added.
		StringBuilder bqlBuffer = new StringBuilder();  
	    boolean addOp = false;
	    for (String bqlQuery: bqlQueries) {
	    	if(bqlQuery == null) continue;
		    if (addOp) bqlBuffer.append(" ").append(operator).append(" ");
		    else addOp = true;
		    bqlBuffer.append(bqlQuery);
	    }
		add(QUERY, bqlBuffer.toString());
	}

    public void addBql(String bqlQuery) {
        add(QUERY, bqlQuery);
    }

	public void addUserQuery(String value) {
		add(USER_QUERY, value);
	}

	public void addListUid(String value) {
		add(LIST_UID, value);
	}

	/**
	 * Appends the value through StringBuilder.append(Object), so null becomes "null".
	 */
	private void add(String name, Object value) {
		addSeparator();
		urlQueryBuffer.append(name)
					  .append(QUERY_EQUALS)
					  .append(value);
	}

	/**
	 * Adds "&" on every call after the first.
	 */
	private void addSeparator(){
		if(placeSeparator) urlQueryBuffer.append(QUERY_SEP);
		else placeSeparator = true;
	}

	@Override
	public String toString() {
		return urlQueryBuffer.toString();
	}

}
