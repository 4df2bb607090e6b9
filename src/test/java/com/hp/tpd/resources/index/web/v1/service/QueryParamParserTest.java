/*
 * Pins down how QueryParamParser turns a double-quoted Lucene-style query into BQL and back, and
 * how it treats _uri terms, delimited UID properties, added groups and LIKE values. Each test
 * compares the rendered text exactly, so spacing and the spelling of operators matter.
 */
package com.hp.tpd.resources.index.web.v1.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.Sets;

import org.junit.Test;

public class QueryParamParserTest {

    @Test
    public void luceneTermsBecomeBqlClausesWithTheirOperators() {
        QueryParamParser parser = new QueryParamParser(
                "\"systemWWN:'W1' AND (status:'ok' OR status:'warning') AND name:~'vol' AND sizeMiB:'>=1024'"
                        + " AND id:'<20' AND id:'>3' AND id:'<=19' AND copyCpgID:'=2' AND NOT hidden:'true'\"");
        // Here ":" becomes EQ and ":~" becomes CONTAINSIGNORECASE. The prefixes >=, <, >, <= and =
        // become GE, LT, GT, LE and EQ, with the number unquoted. Brackets and NOT stay as they
        // are.
        assertEquals("systemWWN EQ 'W1' AND (status EQ 'ok' OR status EQ 'warning') AND name CONTAINSIGNORECASE 'vol'"
                + " AND sizeMiB GE 1024 AND id LT 20 AND id GT 3 AND id LE 19 AND copyCpgID EQ 2 AND NOT hidden EQ 'true'",
                parser.toBql());
    }

    @Test
    public void luceneRenderingParsesBackToTheSameQuery() {
        String query = "\"systemWWN:'W1' AND name:~'vol' AND sizeMiB:'>1024'\"";
        String lucene = new QueryParamParser(query).toLucene();
        // The outer double quotes are part of the input and come back in the Lucene text.
        assertEquals("\"systemWWN:'W1' AND name:~'vol' AND sizeMiB:'>1024'\"", lucene);
        assertEquals(new QueryParamParser(query).toBql(), new QueryParamParser(lucene).toBql());
    }

    @Test
    public void uriTermsAreKeptOutOfTheQueryButStayReadable() {
        QueryParamParser parser = new QueryParamParser("\"_uri:'/a/1' OR _uri:'/a/2' AND status:'ok'\"");
        assertTrue(parser.containsKey("_uri"));
        // The _uri values stay readable through getValues even though toBql leaves them out.
        assertEquals(Sets.newHashSet("/a/1", "/a/2"), parser.getValues("_uri", true));
        assertEquals("status EQ 'ok'", parser.toBql());
        // A query of nothing but _uri terms has no BQL, and the answer is null.
        assertNull(new QueryParamParser("\"_uri:'/a/1'\"").toBql());
    }

    @Test
    public void delimitedUidPropertiesAreMatchedWithContains() {
        // Both delimited properties are matched with lowercase contains instead of EQ; a value
        // with a space keeps its quotes.
        assertEquals("systemWWN EQ 'W1' AND delimitedExportedToHostUids contains 'h1'",
                new QueryParamParser("systemWWN:'W1' AND delimitedExportedToHostUids:'h1'").toBql());
        assertEquals("(delimitedSetUIDs contains 's1' OR delimitedSetUIDs contains 's 2')",
                new QueryParamParser("(delimitedSetUIDs:'s1' OR delimitedSetUIDs:'s 2')").toBql());
    }

    @Test
    public void addedGroupsAreOredAndTheLastCanBeRemoved() {
        QueryParamParser parser = new QueryParamParser(null);
        assertTrue(parser.isEmpty());
        parser.addGroup("uid", "u1");
        parser.addGroup("uid", "u2", "u3");
        // Groups are ANDed together; the values within one group are ORed, and they are bracketed
        // only when there are several.
        assertEquals("uid EQ 'u1' AND (uid EQ 'u2' OR uid EQ 'u3')", parser.toBql());
        parser.removeLastGroup();
        assertEquals("uid EQ 'u1'", parser.toBql());
        assertFalse(parser.containsKey("name"));
    }

    @Test
    public void likeValuesAreQuotedEscapedAndEncoded() throws Exception {
        // Worked: the outer double quotes go, the single quote is doubled to O''Neil, and the
        // value is wrapped in single quotes. The clause is then URL-encoded, with spaces as + and
        // quotes as %27.
        assertEquals("name+CONTAINSIGNORECASE+%27O%27%27Neil+db%27", QueryParamParser.makeBqlLike("name", "\"O'Neil db\""));
    }
}
