/*
 * Exercises QuickZindex on the ai_zindex_dict table, which holds nid/did pairs without a weight,
 * in the same way as DictZindexTest. Each test uses a fresh Conn and an emptied table, adds links
 * with link, and reads the table back as "nid:did" strings. It borrows
 * DictZindexTest.openConnections to check that deleteByUID closes the connection it opens. Unlike
 * in DictZindex, the batch lookup maps each word to a single news item.
 */
package ai.index;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.dao.Conn;
import ai.dao.IConn;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Tests the public methods of QuickZindex against the MariaDB database of db.properties.
 */
class QuickZindexTest
{
    private final QuickZindex index = new QuickZindex();
    private IConn conn;

    @BeforeEach
    void emptyTable() throws SQLException
    {
        conn = new Conn();
        // Clears the table so that the exact set comparisons see only this test's rows.
        conn.executeUpdate("delete from ai_zindex_dict");
    }

    @AfterEach
    void closeConn() throws SQLException
    {
        conn.close();
    }

    private void link(int nid, int did)
    {
        // Asserts that the insert succeeded, so a pair that already exists fails the test during
        // setup.
        assertTrue(index.addDictIndex(nid, did, conn));
    }

    private Set<String> rows() throws SQLException
    {
        Set<String> rows = new HashSet<>();
        try (ResultSet rs = conn.prepareStatement("select nid, did from ai_zindex_dict").executeQuery())
        {
            while (rs.next())
            {
                rows.add(rs.getInt(1) + ":" + rs.getInt(2));
            }
        }
        return rows;
    }

    @Test
    void getNidByDidLooksUpManyWordsInBatchesOfTwentyKeepingOneNewsItemEach()
    {
        link(100, 1);
        link(100, 25);
        link(101, 25);
        link(102, 45);
        List<Integer> dids = new ArrayList<>();
        for (int did = 1; did <= 45; did++)
        {
            dids.add(did);
        }
        // The result keeps one nid per did, and did 25 is linked to both 100 and 101, so the test
        // accepts either one rather than depending on which row wins.
        Map<Integer, Integer> nids = index.getNidByDid(dids);
        assertEquals(Set.of(1, 25, 45), nids.keySet());
        assertEquals(100, nids.get(1));
        assertTrue(Set.of(100, 101).contains(nids.get(25)));
        assertEquals(102, nids.get(45));
        // An empty id list gives an empty map.
        assertEquals(Map.of(), index.getNidByDid(Collections.<Integer>emptyList()));
    }

    @Test
    void getNidByDidGivesTheNewsItemsOfOneWord()
    {
        link(1, 10);
        link(2, 10);
        link(2, 11);
        assertEquals(Set.of(1, 2), index.getNidByDid(10));
    }

    @Test
    void addDictIndexAddsALinkAndRefusesAnExistingPair() throws SQLException
    {
        assertTrue(index.addDictIndex(1, 10));
        assertTrue(index.addDictIndex(1, 11));
        assertFalse(index.addDictIndex(1, 10));
        assertEquals(Set.of("1:10", "1:11"), rows());
    }

    @Test
    void addDictIndexsCountsOnlyTheRowsInserted() throws SQLException
    {
        link(1, 10);
        // The pair (1, 10) already exists, so only 11 and 12 are inserted and 2 is returned; in
        // the next call the repeated 10 adds one row.
        assertEquals(2, index.addDictIndexs(1, List.of(10, 11, 12)));
        assertEquals(1, index.addDictIndexes(2, List.of(10, 10), conn));
        assertEquals(Set.of("1:10", "1:11", "1:12", "2:10"), rows());
    }

    @Test
    void deleteByUIDRemovesTheLinksOfSeveralNewsItemsAndClosesItsConnection() throws Exception
    {
        link(1, 10);
        link(2, 10);
        link(3, 10);
        // The baseline before the call; a matching count afterwards shows that the connection
        // deleteByUID opened has been closed.
        int connections = DictZindexTest.openConnections(conn);
        assertTrue(index.deleteByUID(List.of(1, 2)));
        assertEquals(connections, DictZindexTest.openConnections(conn));
        assertEquals(Set.of("3:10"), rows());
        // An empty list returns false.
        assertFalse(index.deleteByUID(List.of()));
    }

    @Test
    void deleteRemovesTheLinksOfOneNewsItem() throws SQLException
    {
        link(1, 10);
        link(1, 11);
        link(2, 10);
        // Two rows are deleted, the links of news 1 to words 10 and 11, leaving only news 2.
        assertEquals(2, index.delete(1, conn));
        assertEquals(Set.of("2:10"), rows());
    }

    @Test
    void deleteByDidRemovesTheLinksOfOneWord() throws SQLException
    {
        link(1, 10);
        link(2, 10);
        link(2, 11);
        assertEquals(2, index.deleteByDid(10, conn));
        assertEquals(Set.of("2:11"), rows());
    }

    @Test
    void checkIsExistedTellsWhetherAnyNewsItemHoldsTheWord()
    {
        link(1, 10);
        link(2, 11);
        assertTrue(index.checkIsExisted(10));
        assertFalse(index.checkIsExisted(12));
    }
}
