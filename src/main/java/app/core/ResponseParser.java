/*
 * Parses one XML server reply with dom4j and keeps its pieces for later reads. parseXml first
 * reads the root's direct children into a name-to-text map, records Code and Msg, and notes
 * whether Row or Table children exist. A second pass then turns those into row maps, per-row
 * nested table lists, or flat table records. Some actions also write results into AppSettings.
 * Each parser is used for one parseXml call followed by getters or fill methods.
 */
package app.core;

import app.device.AppSettings;

import com.lanmenix.smartandroid.linglongjituan.R;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class ResponseParser {
    /**
     * Static, so it is shared by all parsers and overwritten by every parse that has a Msg and by
     * every parse failure.
     */
    private static String lastMessage;
    private ArrayList<HashMap<String, String>> rows;
    private HashMap<String, String> values;
    /**
     * Stays "0" until a Code element is read, and a parse failure resets it to "0". Only "1"
     * triggers handleAction.
     */
    private String code = "0";
    private String action;
    private ArrayList<HashMap<String, String>> tableRows;
    private ArrayList<ArrayList<HashMap<String, String>>> nestedTables;
    /**
     * Set in the first pass, and together with hasRows decides whether the second pass runs.
     */
    private boolean hasRows = false;
    private boolean hasTables = false;

    ResponseParser(String action) {
        this.action = action;
        this.values = new HashMap<>();
        this.tableRows = new ArrayList<>();
        this.rows = new ArrayList<>();
        this.nestedTables = new ArrayList<>();
    }

    public static String getLastMessage() {
        return lastMessage;
    }

    /**
     * Every direct child except Row and Table goes into values under its tag name, including Code
     * and Msg; a repeated tag keeps the last text. For example, <Code>1</Code><Msg>ok</Msg> gives
     * code "1", lastMessage "ok" and values {Code=1, Msg=ok}.
     */
    private void parseResult(Element root) {
        List<Element> nodes = root.elements();
        Element element;
        String text;
        for (int i = 0, count = nodes.size(); i < count; i++) {
            element = nodes.get(i);
            String name = element.getName();
            text = element.getTextTrim();
            switch (name) {
                case "Code":
                    code = text;
                    break;
                case "Msg":
                    lastMessage = text;
                    break;
                case "Row":
                    hasRows = true;
                    // continue skips the put, so Row and Table contents never reach values.
                    continue;
                case "Table":
                    hasTables = true;
                    continue;
            }
            values.put(name, text);
        }
        // The login code is saved whatever its value, so a failed login still records its code.
        if (action.equals("AccountLogin")) {
            AppSettings.setLoginCode(code);
        }
        if (code.equals("1")) {
            handleAction();
        }
    }

    private void parseBody(Element root) {
        if (hasRows) {
            parseRows(root);
        }
        if (hasTables) {
            parseTables(root);
        }
    }

    /**
     * For getNewsPic each Table is stored through AppSettings and not added to tableRows, so
     * fillTableRows returns nothing for that action.
     */
    private void parseTables(Element root) {
        List<Element> elements = root.elements("Table");
        int count = elements.size();
        if (count == 0) {
            return;
        }
        for (int i = 0; i < count; i++) {
            Element element = elements.get(i);
            if (action.equals("getNewsPic")) {
                String newsNum = element.elementTextTrim("NewsNum");
                String newsPic = element.elementTextTrim("Pic");
                String picId = element.elementTextTrim("PicId");
                AppSettings.saveAdvicePic(newsNum, newsPic, picId);
            } else {
                tableRows.add(parseRecord(element));
            }
        }
    }

    /**
     * Reads only direct children, mapping each tag to its trimmed text. A child that has children
     * of its own, such as a Table inside a Row, is stored with only its own text, and repeated
     * tags keep the last value.
     */
    private HashMap<String, String> parseRecord(Element table) {
        List<Element> columns = table.elements();
        HashMap<String, String> row = new HashMap<>();
        Element column;
        String name, text;
        for (int i = 0, count = columns.size(); i < count; i++) {
            column = columns.get(i);
            name = column.getName();
            text = column.getTextTrim();
            row.put(name, text);
        }
        return row;
    }

    private void parseRows(Element root) {
        // Each Row adds one map to rows and one list to nestedTables, so both lists stay the same
        // length.
        List<Element> rows = root.elements("Row");
        Element row;
        int count = rows.size();
        if (count == 0) {
            return;
        }
        Element table;
        ArrayList<HashMap<String, String>> tables;
        int tableCount;
        for (int i = 0; i < count; i++) {
            row = rows.get(i);
            this.rows.add(parseRecord(row));
            List<Element> tableElements = row.elements("Table");
            tableCount = tableElements.size();
            if (tableCount == 0) {
                // 没有子表的行也占一个位置, 让后面的行与它们的子表仍然对齐
                nestedTables.add(new ArrayList<>());
                continue;
            }
            tables = new ArrayList<>();
            for (int j = 0; j < tableCount; j++) {
                table = tableElements.get(j);
                tables.add(parseRecord(table));
            }
            nestedTables.add(tables);
        }
    }

    /**
     * Runs only when the code is "1". Actions not listed here have no side effects.
     */
    private void handleAction() {
        switch (action) {
            case "AccountLogin":
                AppSettings.setAccNum(values.get("AccNum"));
                break;
            case "GetCardPic":
                AppSettings.saveCardPic(values.get("EPID"), values.get("Pic"), values.get("PicVersion"));
                break;
            case "GetBusinessPhoto":
                AppSettings.saveBusinessPhoto(values.get("BusinessNum"), values.get("Photo"), values.get("PhotoVersion"));
                break;
        }
    }

    public static void setMessage(String message) {
        lastMessage = message;
    }

    /**
     * Returns "" when nothing was parsed. Otherwise an unknown id gives null.
     */
    public String getValue(String id) {
        if (values.size() == 0) {
            return "";
        }
        return values.get(id);
    }

    public String getCode() {
        return code;
    }

    /**
     * Appends the same HashMap objects to the caller's list, so both lists share them. The fill
     * methods below do the same.
     */
    public void fillTableRows(ArrayList<HashMap<String, String>> tableRows) {
        tableRows.addAll(this.tableRows);
    }

    void fillNestedTables(ArrayList<ArrayList<HashMap<String, String>>> nestedTables) {
        nestedTables.addAll(this.nestedTables);
    }

    void fillRows(ArrayList<HashMap<String, String>> rows) {
        rows.addAll(this.rows);
    }

    /**
     * Any failure, such as malformed or null XML, sets the generic data-error message and code
     * "0". Values read before the failure remain in the map.
     */
    void parseXml(String xml) {
        try {
            SAXReader reader = new SAXReader();
            // external entities resolve to nothing
            reader.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            Document document = reader.read(new StringReader(xml));
            Element root = document.getRootElement();
            parseResult(root);
            // The second pass runs only when the first pass found Row or Table children.
            if (hasRows || hasTables) {
                parseBody(root);
            }
        } catch (Exception e) {
            lastMessage = ActivityHelper.getAppString(R.string.data_error);
            code = "0";
            e.printStackTrace();
        }
    }
}
