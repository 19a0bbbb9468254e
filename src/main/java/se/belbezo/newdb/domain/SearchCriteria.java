/*
 * Stores each search filter as a string-keyed HashMap entry, which gives criteria map equality and
 * hashing.
 */
package se.belbezo.newdb.domain;

import java.util.HashMap;

@SuppressWarnings("serial")
public class SearchCriteria extends HashMap<String,Object>
{

}
