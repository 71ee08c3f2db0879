/*
 * Maintains a table linking nids to dids, with no weight column. Overloads that obtain a
 * connection from BaseIndex or a new Conn and release it wrap overloads that use a caller's IConn
 * and leave it open. Lookups map dids to nids: batched through fixed-size IN lists for many dids,
 * or a single query for one. Links are added with insert ignore, in bulk with a commit every
 * NUM_LOOP_MAX rows, and removed by a list of nids, one nid or one did.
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

public class QuickZindex extends BaseIndex {
	public final static String Index_Table_Name = "ai_zindex_dict";

	/**
	 * Placeholder count of the batched IN clause, read both when building the SQL and when
	 * binding.
	 */
	protected int SQL_IN_BATCH_SIZE = 20;

	private String tablename = Index_Table_Name;

	protected static final int NUM_LOOP_MAX = 1024;

	public QuickZindex() {
	}

	@Override
	public int getMaxIndex() {
		// Constant 0; no maximum is tracked for this table.
		return 0;
	}

	/**
	 * 通过词的id反查具有这个词的news id
	 * 
	 * @param didSet
	 * @return
	 */
	public Map<Integer, Integer> getNidByDid(Collection<Integer> didSet) {

		// Takes the shared connection and returns it in finally. On SQLException an empty map is
		// returned.
		IConn conn = BaseIndex.getCurrentConn();
		Map<Integer, Integer> nidSet = new HashMap<Integer, Integer>();
		try {
			nidSet = getNidByDid(didSet, conn);
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(conn);
		}

		return nidSet;

	}

	public Map<Integer, Integer> getNidByDid(Collection<Integer> didSet, IConn conn) throws SQLException {
		// Maps each did to a single nid. An empty input returns at once without a query.
		Map<Integer, Integer> nidSet = new HashMap<Integer, Integer>();
		if (didSet.size() == 0) {
			return nidSet;
		}
		StringBuilder sql = new StringBuilder("select distinct nid, did from ").append(tablename)
				.append(" where did in (");
		for (int j = 0; j < this.SQL_IN_BATCH_SIZE - 1; j++) {
			sql.append("?, ");
		}
		sql.append("?)");
		List<Integer> IDs = new ArrayList<>(didSet);
		// 21 ids give 20/20+1 = 2 batches. The second binds id 20 to slot 1 and -2 to -20 to slots
		// 2 through 20, so every placeholder is set.
		int times = (IDs.size() - 1) / SQL_IN_BATCH_SIZE + 1;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(sql.toString());
			int index = 0;
			for (int i = 0; i < times; i++) {
				for (int j = 1; j <= SQL_IN_BATCH_SIZE; j++) {
					ps.setInt(j, index < IDs.size() ? IDs.get(index) : -j);
					index++;
				}
				rs = ps.executeQuery();
				while (rs.next()) {
					int nid = rs.getInt(1);
					int did = rs.getInt(2);

					// When several nids share a did, each row overwrites the last, so the map
					// keeps whichever nid came last.
					nidSet.put(did, nid);
				}
				if (rs != null) {
					// Closed per batch because the statement is executed again.
					rs.close();
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (ps != null) {
				ps.close();
			}
		}
		return nidSet;
	}

	@SneakyThrows
	public Collection<Integer> getNidByDid(int did) {
		// A new Conn is closed automatically, and a SQLException yields an empty set.
		try (IConn conn = new Conn()) {
			return getNidByDid(did, conn);
		} catch (SQLException e) {
			e.printStackTrace();
			return new HashSet<Integer>();
		}
	}

	public Collection<Integer> getNidByDid(int did, IConn conn) throws SQLException {
		Collection<Integer> result = new HashSet<>();
		ResultSet rs = null;
		PreparedStatement ps = null;

		// DISTINCT plus the HashSet give each nid once; an unknown did yields an empty set.
		String sql = String.format("SELECT DISTINCT nid FROM %s WHERE did = ?", tablename);
		try {
			ps = conn.prepareStatement(sql);
			ps.setInt(1, did);
			rs = ps.executeQuery();
			while (rs.next()) {
				result.add(rs.getInt(1));
			}
		} finally {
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
	public boolean addDictIndex(int uid, int did) {
		boolean flag = false;
		IConn conn = BaseIndex.getCurrentConn();

		PreparedStatement ps = null;

		// insert ignore skips a rejected duplicate, so executeUpdate returns 0 and the method
		// returns false. Both the statement and the shared connection are released in finally.
		String sql = new StringBuilder("insert ignore ").append(tablename).append("(nid, did) values (?, ?)")
				.toString();
		try {
			ps = conn.prepareStatement(sql);
			ps.setInt(1, uid);
			ps.setInt(2, did);
			flag = ps.executeUpdate() > 0;

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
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

		String sql = new StringBuilder("insert ignore ").append(tablename).append("(nid, did) values (?, ?)")
				.toString();
		try {
			// Autocommit is turned off so that commits come every NUM_LOOP_MAX inserts and once
			// after the loop. On failure the method returns committed, the insert count as of the
			// last commit.
			conn.setAutoCommit(false);

			ps = conn.prepareStatement(sql);
			for (int did : dids) {

				ps.setInt(1, uid);
				ps.setInt(2, did);

				result += ps.executeUpdate();

				count = count + 1;
				if (count >= this.NUM_LOOP_MAX) {
					conn.commit();
					count = 0;
					committed = result;
				}
			}

			conn.commit();
		} catch (Exception e) {
			e.printStackTrace();
			result = committed;
		} finally {
			BaseIndex.closeConnection(ps, conn);
		}
		return result;
	}

	/**
	 * Uses the caller's connection and closes only the statement.
	 */
	public boolean addDictIndex(int uid, int did, IConn conn) {
		boolean flag = false;

		PreparedStatement ps = null;

		String sql = new StringBuilder("insert ignore ").append(tablename).append("(nid, did) values (?, ?)")
				.toString();
		try {
			ps = conn.prepareStatement(sql);
			ps.setInt(1, uid);
			ps.setInt(2, did);
			flag = ps.executeUpdate() > 0;

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(ps);
		}
		return flag;
	}

	/**
	 * Commits every NUM_LOOP_MAX inserts but leaves the final partial group for the caller to
	 * commit.
	 */
	public int addDictIndexes(int uid, Iterable<Integer> dids, IConn conn) throws SQLException {
		int result = 0;

		PreparedStatement ps = null;
		int count = 0;

		String sql = new StringBuilder("insert ignore ").append(tablename).append("(nid, did) values (?, ?)")
				.toString();
		try {

			ps = conn.prepareStatement(sql);
			for (int did : dids) {

				ps.setInt(1, uid);
				ps.setInt(2, did);

				result += ps.executeUpdate();

				count = count + 1;
				if (count >= this.NUM_LOOP_MAX) {
					conn.commit();
					count = 0;
				}
			}

		} finally {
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
	public boolean deleteByUID(List<Integer> uids) {
		boolean flag = false;
		StringBuilder subIDs = new StringBuilder();
		// Joins the ids as "3,7,9" for the IN clause. An empty list returns false before any
		// connection is taken.
		for (int i = 0; i < uids.size(); i++) {
			if (i == uids.size() - 1) {
				subIDs.append(uids.get(i));
			} else {
				subIDs.append(uids.get(i) + ",");
			}
		}

		if (subIDs.toString().equals("")) {
			return false;
		}
		String sql = new StringBuilder("delete from ").append(tablename).append(" where nid in (")
				.append(subIDs.toString()).append(")").toString();

		IConn conn = BaseIndex.getCurrentConn();
		try {
			flag = conn.executeUpdate(sql) > 0;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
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
	public int delete(int uid, IConn conn) throws SQLException {
		int result = -1;
		String sql = new StringBuilder("delete from ").append(tablename).append(" where nid = ?").toString();

		// Prepared outside try, so only a statement that was created gets closed. Normal returns
		// carry the executeUpdate count.
		PreparedStatement ps = conn.prepareStatement(sql);
		try {
			ps.setInt(1, uid);

			result = ps.executeUpdate();
		} finally {
			ps.close();
		}
		return result;
	}

	/**
	 * 根据did删除
	 * 
	 * @param did
	 * @param conn
	 * @return
	 * @throws SQLException
	 */
	public int deleteByDid(int did, IConn conn) throws SQLException {
		int result = -1;
		PreparedStatement ps = null;
		// Deletes every row for the did and returns the count; the connection stays open.
		String sql = new StringBuilder("delete from ").append(tablename).append(" WHERE did=?").toString();
		ps = conn.prepareStatement(sql);
		try {
			ps.setInt(1, did);
			result = ps.executeUpdate();
		} finally {
			BaseIndex.closeConnection(ps);
		}
		return result;
	}

	@SneakyThrows
	public boolean checkIsExisted(int did) {
		// Opens and closes its own Conn, and @SneakyThrows rethrows checked exceptions undeclared.
		try (IConn conn = new Conn()) {
			return checkIsExisted(did, conn);
		}
	}

	/**
	 * 根据did检查是否存在
	 * 
	 * @param did
	 * @return
	 */
	public boolean checkIsExisted(int did, IConn conn) {
		boolean result = false;
		PreparedStatement ps = null;
		ResultSet rs = null;
		// EXISTS yields a single 1 or 0 row. Errors are printed and reported as false.
		String sql = new StringBuilder("SELECT EXISTS(SELECT * FROM ").append(tablename).append(" WHERE did=?)")
				.toString();
		try {
			ps = conn.prepareStatement(sql);
			ps.setInt(1, did);
			rs = ps.executeQuery();
			while (rs.next()) {
				if (rs.getInt(1) == 1) {
					result = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps);
		}
		return result;
	}
}
