/*
 * Exercises DictZindex on the ai_zindex_user table of a live database. Each test empties the table
 * through its own Conn, adds weighted links with link, and then compares lookups, or the table
 * read back by rows, with exact expected values. Some index calls take the test's connection and
 * others open their own, so rows checks through conn what either kind wrote. openConnections reads
 * the server's process list so a test can see whether deleteByUID releases the connection it
 * opens.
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

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Tests the public methods of DictZindex against the MariaDB database of db.properties.
 */
class DictZindexTest
{
    private final DictZindex index = new DictZindex();
    /**
     * Opened before each test and closed after it; it is both the connection handed to the index
     * and the one used to read the table back.
     */
    private IConn conn;

    @BeforeEach
    void emptyTable() throws SQLException
    {
        conn = new Conn();
        // Every row is removed so that earlier tests or runs leave nothing behind, because the
        // assertions compare whole sets of rows.
        conn.executeUpdate("delete from ai_zindex_user");
    }

    @AfterEach
    void closeConn() throws SQLException
    {
        conn.close();
    }

    /**
     * Asserts that the insert succeeded, so setting up a pair that already exists fails the test
     * at once.
     */
    private void link(int nid, int did, double weight)
    {
        assertTrue(index.addDictIndex(nid, did, weight, conn));
    }

    private Set<String> rows() throws SQLException
    {
        Set<String> rows = new HashSet<>();
        try (ResultSet rs = conn.prepareStatement("select nid, did, weight from ai_zindex_user").executeQuery())
        {
            while (rs.next())
            {
                // Encodes a row as "nid:did:weight" with Java's double formatting, so a weight of
                // zero reads "0.0" and a half reads "0.5".
                rows.add(rs.getInt(1) + ":" + rs.getInt(2) + ":" + rs.getDouble(3));
            }
        }
        return rows;
    }

    /**
     * Counts the connections that user ai holds on the server, after a moment for closed ones to end.
     */
    static int openConnections(IConn conn) throws Exception
    {
        // The pause gives the server time to drop connections closed just before; the count
        // includes this test's own connection.
        Thread.sleep(200);
        try (ResultSet rs = conn.prepareStatement(
                "select count(*) from information_schema.processlist where user = 'ai'").executeQuery())
        {
            // count(*) always returns exactly one row, so the result is read without checking
            // next.
            rs.next();
            return rs.getInt(1);
        }
    }

    @Test
    void getDidByNidGivesTheWordsOfOneNewsItem()
    {
        link(1, 10, 0.5);
        link(1, 11, 0.5);
        link(2, 12, 0.5);
        assertEquals(Set.of(10, 11), index.getDidByNid(1));
    }

    @Test
    void getNidByDidLooksUpManyWordsInBatchesOfTwenty()
    {
        // With ids 1 to 45 split into groups of twenty, dids 1, 25 and 45 fall in the first
        // (1–20), second (21–40) and third (41–45) group, so the expected map only comes out if
        // the results of every group are merged; did 25 carries two news items with different
        // weights.
        link(100, 1, 0.5);
        link(100, 25, 0.25);
        link(101, 25, 1.0);
        link(100, 45, 2.0);
        List<Integer> dids = new ArrayList<>();
        for (int did = 1; did <= 45; did++)
        {
            dids.add(did);
        }
        assertEquals(Map.of(1, Map.of(100, 0.5), 25, Map.of(100, 0.25, 101, 1.0), 45, Map.of(100, 2.0)),
                index.getNidByDid(dids));
        // An empty id list must give an empty map rather than an error.
        assertEquals(Map.of(), index.getNidByDid(Collections.<Integer>emptyList()));
    }

    @Test
    void getNidByDidGivesTheNewsItemsAndWeightsOfOneWord()
    {
        link(1, 10, 0.5);
        link(2, 10, 0.25);
        link(2, 11, 1.0);
        assertEquals(Set.of(new ImmutablePair<>(1, 0.5), new ImmutablePair<>(2, 0.25)), index.getNidByDid(10));
    }

    @Test
    void addDictIndexAddsALinkAndRefusesAnExistingPair() throws SQLException
    {
        assertTrue(index.addDictIndex(1, 10));
        assertTrue(index.addDictIndex(1, 11));
        assertFalse(index.addDictIndex(1, 10));
        // The weighted form is refused for an existing pair just like the two-argument form, and
        // the rows show that the two-argument adds stored a weight of 0.0.
        assertFalse(index.addDictIndex(1, 11, 0.5, conn));
        assertEquals(Set.of("1:10:0.0", "1:11:0.0"), rows());
    }

    @Test
    void addDictIndexsCountsOnlyTheRowsInserted() throws SQLException
    {
        link(1, 10, 0.5);
        // Did 10 is already linked to news 1, so only 11 and 12 are inserted and the count is 2;
        // the duplicate 10 in the next call is likewise counted once.
        assertEquals(2, index.addDictIndexs(1, List.of(10, 11, 12)));
        assertEquals(1, index.addDictIndexes(2, List.of(10, 10), conn));
        assertEquals(Set.of("1:10:0.5", "1:11:0.0", "1:12:0.0", "2:10:0.0"), rows());
    }

    @Test
    void deleteByUIDRemovesTheLinksOfSeveralNewsItemsAndClosesItsConnection() throws Exception
    {
        link(1, 10, 0.5);
        link(2, 10, 0.5);
        link(3, 10, 0.5);
        // A baseline taken before the call; an equal count afterwards shows that deleteByUID
        // closed the connection it opened.
        int connections = openConnections(conn);
        assertTrue(index.deleteByUID(List.of(1, 2)));
        assertEquals(connections, openConnections(conn));
        assertEquals(Set.of("3:10:0.5"), rows());
        // An empty list of news items returns false.
        assertFalse(index.deleteByUID(List.of()));
    }

    @Test
    void deleteRemovesTheLinksOfOneNewsItem() throws SQLException
    {
        link(1, 10, 0.5);
        link(1, 11, 0.5);
        link(2, 10, 0.5);
        // The return value is the number of rows deleted: the two links of news 1.
        assertEquals(2, index.delete(1, conn));
        assertEquals(Set.of("2:10:0.5"), rows());
    }

    @Test
    void deleteByDidRemovesTheLinksOfOneWord() throws SQLException
    {
        link(1, 10, 0.5);
        link(2, 10, 0.5);
        link(2, 11, 0.5);
        assertEquals(2, index.deleteByDid(10, conn));
        assertEquals(Set.of("2:11:0.5"), rows());
    }

    @Test
    void checkIsExistedTellsWhetherAnyNewsItemHoldsTheWord()
    {
        link(1, 10, 0.5);
        link(2, 11, 0.5);
        assertTrue(index.checkIsExisted(10));
        assertFalse(index.checkIsExisted(12));
    }

    @Test
    void updateOrAddDictIndexWeightUpdatesAnExistingPairAndAddsAMissingOne() throws SQLException
    {
        link(1, 10, 0.5);
        // True comes back both when an existing weight is changed and when a missing pair is added
        // with the given weight.
        assertTrue(index.updateOrAddDictIndexWeight(1, 10, 2.0));
        assertTrue(index.updateOrAddDictIndexWeight(1, 11, 3.0));
        assertEquals(Set.of("1:10:2.0", "1:11:3.0"), rows());
    }
}
