/*
 * Reads and writes rows of a table that links an nid to a did and can hold a weight for each link,
 * using JDBC prepared statements over IConn connections. Most operations come in pairs. One
 * overload obtains a connection, either a new Conn in try-with-resources or
 * BaseIndex.getCurrentConn(), and releases it afterwards. The other takes a caller's IConn and
 * leaves it open, so several calls can share one connection or transaction. Lookups run from nid
 * to dids and from did to nids with weights. Unweighted links go in with insert ignore, and
 * weighted ones through an existence check followed by an update or insert.
 */
package ai.index;

import ai.dao.Conn;
import ai.dao.IConn;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

public class DictZindex extends BaseIndex
{
    public final static String Index_Table_Name = "ai_zindex_user";

    /**
     * Number of ? placeholders in the IN clause of the multi-did lookup. The statement text and
     * the binding loop both read this field, so they always agree on the count.
     */
    protected int SQL_IN_BATCH_SIZE = 20;

    private String tablename = Index_Table_Name;

    /**
     * Number of inserts executed between commits in the bulk-insert methods.
     */
    protected static final int NUM_LOOP_MAX = 1024;
    
    public DictZindex()
    {
    }

    @Override
    public int getMaxIndex()
    {
        // No maximum is tracked here; the interface method is met with a constant 0.
        return 0;
    }

    @SneakyThrows
    public Collection<Integer> getDidByNid(int nid) {
        // The Conn is closed by try-with-resources. A SQLException from the query is printed and
        // turned into an empty set, and any other checked exception is rethrown undeclared by
        // @SneakyThrows.
        try (IConn conn = new Conn()) 
        {
            return getDidByNid(nid, conn);
        }
        catch (SQLException e)
        {
            e.printStackTrace();
            return new HashSet<Integer>();
        }
    }
    
    public Collection<Integer> getDidByNid(int nid, IConn conn) throws SQLException
    {
        Collection<Integer> result = new HashSet<>();
        ResultSet rs = null;
        PreparedStatement ps = null;

        // DISTINCT together with the HashSet lists each did once, however many rows link it to
        // nid. An nid with no rows yields an empty set.
        String sql = String.format("SELECT DISTINCT did FROM %s WHERE nid = ?", tablename);
        try
        {
            ps = conn.prepareStatement(sql);
            ps.setInt(1, nid);
            rs = ps.executeQuery();
            while (rs.next())
            {
                result.add(rs.getInt(1));
            }
        }
        finally
        {
            // Only the result set and statement are released; the connection stays with the
            // caller.
            BaseIndex.closeConnection(rs, ps);
        }
        return result;
    }

    public Map<Integer, Map<Integer,Double>> getNidByDid(Collection<Integer> didSet) {

        // Takes the shared connection from BaseIndex and hands it back in finally. On SQLException
        // the empty map created below is returned.
        IConn conn = BaseIndex.getCurrentConn();
        Map<Integer, Map<Integer, Double>> nidSet = new HashMap<Integer, Map<Integer, Double>>();
        try 
        {
            nidSet = getNidByDid(didSet, conn);
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
        finally
        {
            BaseIndex.closeConnection(conn);
        }
        
        return nidSet;
        
    }
    
    /**
     * 通过词的id反查具有这个词的news id
     * @param didSet
     * @return
     * @throws SQLException
     */
    public Map<Integer, Map<Integer, Double>> getNidByDid(Collection<Integer> didSet, IConn conn)
        throws SQLException
    {
        // Keyed by did, each value maps nid to weight. An empty input returns an empty map without
        // touching the database.
        Map<Integer,  Map<Integer,Double>> nidSet = new HashMap<Integer,  Map<Integer,Double>>();
        if (didSet.size() == 0)
        {
            return nidSet;
        }
        StringBuilder sql = new StringBuilder("select distinct nid, did, weight from ")
        		.append(tablename)
                .append(" where did in (");
        // Builds one statement with exactly SQL_IN_BATCH_SIZE placeholders, so one prepared
        // statement serves every batch. With 20, "?, " is appended nineteen times and then "?)".
        for (int j = 0; j < this.SQL_IN_BATCH_SIZE - 1; j++)
        {
            sql.append("?, ");
        }
        sql.append("?)");
        List<Integer> IDs = new ArrayList<>(didSet);
        // Ceiling of size divided by batch size: 45 ids give 44/20+1 = 3 batches, and 40 ids give
        // 39/20+1 = 2.
        int times = (IDs.size() - 1) / SQL_IN_BATCH_SIZE + 1;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = conn.prepareStatement(sql.toString());
            int index = 0;
            for (int i = 0; i < times; i++)
            {
                for (int j = 1; j <= SQL_IN_BATCH_SIZE; j++)
                {
                    // Slots past the end of the list get -j, so every placeholder is bound. In the
                    // third batch of 45 ids, slots 1 to 5 take ids 40 to 44 and slots 6 to 20 take
                    // -6 to -20, which match only rows with those negative dids.
                    ps.setInt(j, index < IDs.size() ? IDs.get(index) : -j);
                    index++;
                }
                rs = ps.executeQuery();
                while (rs.next())
                {
                    int nid = rs.getInt(1);
                    int did = rs.getInt(2);
                    double weight = rs.getDouble(3);
                    
                    // Rows from all batches merge into one map. If one did and nid pair returns
                    // with two weights, the later weight replaces the earlier one.
                    if(nidSet.containsKey(did) == false)
                    {
                    	nidSet.put(did, new HashMap<Integer, Double>());
                    }
                    nidSet.get(did).put(nid, weight);
                }
                if (rs != null)
                {
                    // Each batch's result set is closed before the statement runs again.
                    rs.close();
                }
            }
        }
        catch (SQLException e)
        {
            e.printStackTrace();
            // The exception is printed and rethrown so the wrapper overload can handle it; finally
            // still closes the statement.
            throw e;
        }
        finally
        {
            if (ps != null)
            {
                ps.close();
            }
        }
        return nidSet;
    }

    @SneakyThrows
    public Collection<Pair<Integer,Double>> getNidByDid(int did) {
        // Uses the same connection handling as getDidByNid(int): a new Conn closed automatically,
        // with a SQLException turned into an empty set.
        try (IConn conn = new Conn()) 
        {
            return getNidByDid(did, conn);
        }
        catch (SQLException e)
        {
            e.printStackTrace();
            return new HashSet<Pair<Integer,Double>>();
        }
    }
    
    public Collection<Pair<Integer,Double>> getNidByDid(int did, IConn conn) throws SQLException
    {
    	Collection<Pair<Integer,Double>> result = new HashSet<>();
        ResultSet rs = null;
        PreparedStatement ps = null;

        // DISTINCT applies to nid and weight together, so one nid can appear in several pairs if
        // its rows carry different weights. ImmutablePair compares by value, so the HashSet drops
        // exact repeats.
        String sql = String.format("SELECT DISTINCT nid, weight FROM %s WHERE did = ?", tablename);
        try
        {
            ps = conn.prepareStatement(sql);
            ps.setInt(1, did);
            rs = ps.executeQuery();
            while (rs.next())
            {
            	Pair<Integer, Double> pair = new ImmutablePair<>(rs.getInt(1), rs.getDouble(2));
                result.add(pair);
            }
        }
        finally
        {
            BaseIndex.closeConnection(rs, ps);
        }
        return result;
    }
    /**
     * 添加关联关系,即往词表添加字
     *
     * @param uid
     *            文章id
     * @param did
     *            词id
     * @return
     */
    public boolean addDictIndex(int uid, int did)
    {
        boolean flag = false;
        IConn conn = BaseIndex.getCurrentConn();

        PreparedStatement ps = null;
        
        // Under insert ignore, a row the database rejects as a duplicate is skipped instead of
        // raising an error. executeUpdate then returns 0 and the method returns false, as it also
        // does on any exception.
        String sql = new StringBuilder("insert ignore ")
        		.append(tablename).append("(nid, did) values (?, ?)")
                .toString();
        try {
            ps = conn.prepareStatement(sql);
            ps.setInt(1, uid);
            ps.setInt(2, did);
            flag = ps.executeUpdate() > 0;
             
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally
        {
            // Both the statement and the connection are released here, because the connection came
            // from getCurrentConn.
            BaseIndex.closeConnection(ps, conn);
        }
        return flag;
    }
    
    /**
     * 添加关联关系,即向某篇文章中添加词
     *
     * @param uid
     *            文章id
     * @param dids
     *            词id集合
     * @return
     */
    public int addDictIndexs(int uid, Iterable<Integer> dids) {
    	int result = 0;
    		
        IConn conn = BaseIndex.getCurrentConn();

        PreparedStatement ps = null;
        int count = 0;
        int committed = 0;
        
        String sql = new StringBuilder("insert ignore ")
        		.append(tablename).append("(nid, did) values (?, ?)")
                .toString();
        try
        {
        	// Autocommit is off so that inserts are grouped into transactions of NUM_LOOP_MAX
        	// rows.
        	conn.setAutoCommit(false);
        	
            ps = conn.prepareStatement(sql);
            for (int did : dids)
            {
            	
                ps.setInt(1, uid);
                ps.setInt(2, did);
                
                // result counts rows actually inserted, so a did skipped by insert ignore adds 0.
                result += ps.executeUpdate();
                
            	count = count + 1;
            	if(count >= this.NUM_LOOP_MAX)
            	{
            		conn.commit();
                	count = 0;
                	// committed holds result as of the last commit. With 2500 dids, commits happen
                	// after 1024 and 2048 inserts and once more after the loop. A failure at the
                	// 2100th insert returns the count as of 2048.
                	committed = result;
            	}
            }

            conn.commit();
        } catch (Exception e) {
            e.printStackTrace();
            result = committed;
        }
        finally
        {
            BaseIndex.closeConnection(ps, conn);
        }
        return result;
    }
    
    /**
     * Runs the same insert as addDictIndex(int, int) on the caller's connection. Only the
     * statement is closed.
     */
    public boolean addDictIndex(int uid, int did, IConn conn)
    {
        boolean flag = false;

        PreparedStatement ps = null;
        
        String sql = new StringBuilder("insert ignore ")
        		.append(tablename).append("(nid, did) values (?, ?)")
                .toString();
        try {
            ps = conn.prepareStatement(sql);
            ps.setInt(1, uid);
            ps.setInt(2, did);
            flag = ps.executeUpdate() > 0;
             
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally
        {
            BaseIndex.closeConnection(ps);
        }
        return flag;
    }
    
    /**
     * Commits every NUM_LOOP_MAX inserts but not after the loop, so the caller must commit the
     * remaining rows and owns the autocommit mode. A SQLException propagates after the statement
     * is closed.
     */
    public int addDictIndexes(int uid, Iterable<Integer> dids, IConn conn) throws SQLException {
    	int result = 0;
    	
        PreparedStatement ps = null;
        int count = 0;
        
        String sql = new StringBuilder("insert ignore ")
        		.append(tablename).append("(nid, did) values (?, ?)")
                .toString();
        try
        {
        	
            ps = conn.prepareStatement(sql);
            for (int did : dids)
            {
            	
                ps.setInt(1, uid);
                ps.setInt(2, did);
                
                result += ps.executeUpdate();
                
            	count = count + 1;
            	if(count >= this.NUM_LOOP_MAX)
            	{
            		conn.commit();
                	count = 0;
            	}
            }

            
        }
        finally
        {
            BaseIndex.closeConnection(ps);
        }
        return result;
    }

    /**
     * 通过文章id数组删除其关联
     *
     * @param uids
     * @return
     */
    public boolean deleteByUID(List<Integer> uids)
    {
        boolean flag = false;
    	StringBuilder subIDs = new StringBuilder();
    	// Joins the ids with commas, so [3, 7, 9] becomes "3,7,9", which is placed directly in the
    	// IN clause.
    	for(int i = 0; i < uids.size(); i++)
    	{
    		if(i == uids.size() - 1)
    		{
    			subIDs.append(uids.get(i));
    		}
    		else
    		{
    			subIDs.append(uids.get(i) + ",");
    		}
    	}
    	
        // An empty list gives an empty string, and the method returns false before any connection
        // is taken.
        if (subIDs.toString().equals("")) 
        {
            return false;
        }
        String sql = new StringBuilder("delete from ")
        		.append(tablename).append(" where nid in (")
        		.append(subIDs.toString())
        		.append(")").toString();
        
        IConn conn = BaseIndex.getCurrentConn();
        try
        {
            // true when at least one row was deleted.
            flag = conn.executeUpdate(sql) > 0;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            BaseIndex.closeConnection(conn);
        }
        return flag;
    }

    /**
     * 删除
     * 
     * @param uid
     *            文章id
     * @return 删除操作影响的行数
     * @throws SQLException
     */
    public int delete(int uid, IConn conn) throws SQLException
    {
        int result = -1;
        String sql = new StringBuilder("delete from ")
        		.append(tablename).append(" where nid = ?")
                .toString();

        // Prepared outside try, so a failure here throws with nothing to close. Every normal
        // return carries the executeUpdate count, never the initial -1.
        PreparedStatement ps = conn.prepareStatement(sql);
        try
        {
            ps.setInt(1, uid);

            result = ps.executeUpdate();
        }
        finally
        {
            ps.close();
        }
        return result;
    }

    /** 根据did删除
     * @param did
     * @param conn
     * @return
     * @throws SQLException
     */
    public int deleteByDid(int did, IConn conn) throws SQLException
    {
        int result = -1;
        PreparedStatement ps = null;
        // Removes the rows for this did under every nid and returns the count; the connection
        // stays open.
        String sql = new StringBuilder("delete from ").append(tablename).append(" WHERE did=?").toString();
        ps = conn.prepareStatement(sql);
        try
        {
            ps.setInt(1, did);
            result = ps.executeUpdate();
        }
        finally
        {
            BaseIndex.closeConnection(ps);
        }
        return result;
    }

    @SneakyThrows
    public boolean checkIsExisted(int did)
    {
        // Opens and closes its own Conn; a checked exception here is rethrown undeclared by
        // @SneakyThrows.
        try (IConn conn = new Conn()) 
        {
            return checkIsExisted(did, conn);
        }
    }

    /** 根据did检查是否存在
     * @param did
     * @return
     */
    public boolean checkIsExisted(int did, IConn conn)
    {
        boolean result = false;
        PreparedStatement ps = null;
        ResultSet rs = null;
        // EXISTS returns one row holding 1 or 0. Any exception is printed and reported as false,
        // so an error looks the same as an absent did.
        String sql = new StringBuilder("SELECT EXISTS(SELECT * FROM ")
                        .append(tablename)
                        .append(" WHERE did=?)")
                        .toString();
        try
        {
            ps = conn.prepareStatement(sql);
            ps.setInt(1, did);
            rs = ps.executeQuery();
            while (rs.next())
            {
                if (rs.getInt(1) == 1)
                {
                    result = true;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            BaseIndex.closeConnection(rs, ps);
        }
        return result;
    }

    public boolean updateOrAddDictIndexWeight(Integer uid, Integer did, Double weight) {
        // Uses its own new Conn for both steps. If the nid and did pair exists, only its weight is
        // updated; otherwise a weighted row is inserted. closeConnection then releases the Conn.
        IConn conn = new Conn();
        boolean result = false;
        if(checkIsExisted(uid, did, conn) == true)
        {
            result = updateDictIndexWeight(uid, did, weight, conn);
        }
        else
        {
            result = addDictIndex(uid, did, weight, conn);
        }
        BaseIndex.closeConnection(conn);
        return result;
    }
    
    public boolean checkIsExisted(int uid, int did, IConn conn)
    {
        boolean result = false;
        PreparedStatement ps = null;
        ResultSet rs = null;
        // Runs the same EXISTS check as the did-only overload, limited to one nid and did pair.
        String sql = new StringBuilder("SELECT EXISTS(SELECT * FROM ")
                        .append(tablename)
                        .append(" WHERE  nid = ? AND did = ?)")
                        .toString();
        try
        {
            ps = conn.prepareStatement(sql);
            ps.setInt(1, uid);
            ps.setInt(2, did);
            rs = ps.executeQuery();
            while (rs.next())
            {
                if (rs.getInt(1) == 1)
                {
                    result = true;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            BaseIndex.closeConnection(rs, ps);
        }
        return result;
    }
    
    public boolean addDictIndex(int uid, int did, double weight, IConn conn) {
        boolean flag = false;

        PreparedStatement ps = null;
        
        // A plain insert, not insert ignore, so a rejected duplicate raises an exception that is
        // printed and returned as false.
        String sql = new StringBuilder("insert ")
        		.append(tablename).append("(nid, did, weight) values (?, ?, ?)")
                .toString();
        try {
            ps = conn.prepareStatement(sql);
            ps.setInt(1, uid);
            ps.setInt(2, did);
            ps.setDouble(3, weight);
            flag = ps.executeUpdate() > 0;
             
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally
        {
            BaseIndex.closeConnection(ps);
        }
        return flag;
    }
    
    public boolean updateDictIndexWeight(int uid, int did, double weight, IConn conn)
    {
        boolean flag = false;

        PreparedStatement ps = null;
        
        // Returns false when no row matches the pair or when the update fails.
        String sql = new StringBuilder("update ")
        		.append(tablename).append(" set weight = ? where nid = ? and did = ?")
                .toString();
        try {
            ps = conn.prepareStatement(sql);
            ps.setDouble(1, weight);
            ps.setInt(2, uid);
            ps.setInt(3, did);
            flag = ps.executeUpdate() > 0;
             
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally
        {
            BaseIndex.closeConnection(ps);
        }
        return flag;
    }
}
