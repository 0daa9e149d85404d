/*
 * Checks that ResponseParser keeps rows and their nested tables aligned. When the first Row has no
 * Table and the second has two, parsing must give two rows and two table lists, and the first list
 * must be empty.
 */
package app.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;

public class ResponseParserTest {

    // 一行没有子表时, 后面的行和它们的子表照样读出, 且与行一一对应
    @Test
    public void rowWithoutTablesKeepsLaterRowsAndTheirTables() {
        ResponseParser parser = new ResponseParser("GetDealSum");
        parser.parseXml("<Root><Code>1</Code><Msg>ok</Msg>"
                + "<Row><CategoryID>1</CategoryID></Row>"
                + "<Row><CategoryID>2</CategoryID><Table><TypeName>a</TypeName></Table><Table><TypeName>b</TypeName></Table></Row>"
                + "</Root>");
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        ArrayList<ArrayList<HashMap<String, String>>> tables = new ArrayList<>();
        parser.fillRows(rows);
        parser.fillNestedTables(tables);
        assertEquals(2, rows.size());
        assertEquals(2, tables.size());
        assertEquals(0, tables.get(0).size());
        // Index 1 twice means the second row's second Table, showing that tables keep their order
        // within a row.
        assertEquals("b", tables.get(1).get(1).get("TypeName"));
    }
}
