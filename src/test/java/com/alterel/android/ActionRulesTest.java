/*
 * Checks three GlobalVariables helpers under Robolectric: getActions turning action elements of
 * parsed XML into EvroToAction lists, replaceVariables filling bracketed placeholders from labels,
 * numbers and an action's values, and convertCharData turning \x escapes into characters.
 */
package com.alterel.android;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.NodeList;

@RunWith(RobolectricTestRunner.class)
public class ActionRulesTest {
    GlobalVariables appState = (GlobalVariables) RuntimeEnvironment.getApplication();

    /**
     * Returns the child nodes of the root element, the form getActions and EvroToNumber take.
     */
    NodeList nodes(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement().getChildNodes();
    }

    @Test
    public void actionElementsBecomeActions() throws Exception {
        NodeList n = nodes("<w><a type=\"1\" command=\"ON\" delay=\"1.5\" dev=\"2\"/><pa type=\"2\" command=\"X1\"/>"
                + "<gesta gestureType=\"3\" type=\"5\" dev=\"4\"/><gesta gestureType=\"8\" type=\"1\" repeat=\"0.5\" command=\"UP\"/></w>");
        // Only the "a" element matches; delay 1.5 s becomes 1500 ms and a missing repeat gives -1.
        LinkedList<EvroToAction> release = appState.getActions(n, "a", 0);
        assertEquals(1, release.size());
        assertEquals("ON", release.get(0).command);
        assertEquals(1500, release.get(0).delay);
        assertEquals("2", release.get(0).dev);
        assertEquals(-1, release.get(0).repeat);
        // a copy keeps the times in milliseconds
        assertEquals(1500, release.get(0).clone().delay);
        assertEquals(-1, release.get(0).clone().repeat);
        assertEquals("X1", appState.getActions(n, "pa", 0).get(0).command);
        // The third argument selects by gestureType: 3 finds the first gesta, 4 finds none.
        assertEquals(5, appState.getActions(n, "gesta", 3).get(0).type);
        // repeat 0.5 s becomes 500 ms.
        assertEquals(500, appState.getActions(n, "gesta", 8).get(0).repeat);
        assertEquals(0, appState.getActions(n, "gesta", 4).size());
    }

    @Test
    public void placeholdersTakeCurrentValues() throws Exception {
        appState.numbers.add(new EvroToNumber(appState, nodes("<n/>"), "0", "100", "42", "", "", "", ""));
        appState.numbers.add(new EvroToNumber(appState, nodes("<n/>"), "0", "100", "2.5", "", "", "", ""));
        appState.numbers.add(new EvroToNumber(appState, nodes("<n/>"), "0", "255", "255", "", "", "1", ""));
        appState.labels.add(new EvroToStringLabel("kitchen", "", ""));
        EvroToAction action = new EvroToAction(1, "", "", "0", "", "", "", "", 0, -1, "", 30, 10, 20, 40);
        // [S0001] reads the first label and [N0001] to [N0003] the numbers in the order added; the
        // third, built with "1" in its seventh argument, prints 255 as FF.
        assertEquals("SET kitchen 42 2.5 FF", appState.replaceVariables("SET [S0001] [N0001] [N0002] [N0003]", null));
        // The action's last four constructor values, 30, 10, 20 and 40, fill GAUGE, WHEELR, WHEELG
        // and WHEELB.
        assertEquals("L30 R10 G20 B40", appState.replaceVariables("L[GAUGE] R[WHEELR] G[WHEELG] B[WHEELB]", action));
        // Without an action, and with no ninth number, the placeholders stay as written.
        assertEquals("[GAUGE] [N0009] [+]5", appState.replaceVariables("[GAUGE] [N0009] [+]5", null));
    }

    @Test
    public void escapedCharactersAreConverted() {
        // Hex escapes are read in either case, so \x0D and \x0a both give control characters.
        assertEquals("A\r\nB\u00ff", appState.convertCharData("A\\x0D\\x0aB\\xFF"));
        // An escape that isn't hex stays as it is.
        assertEquals("\\xZZ", appState.convertCharData("\\xZZ"));
    }
}
