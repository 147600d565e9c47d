/*
 * Copies one table's rows from a source DataSource to a target and checks the result. run(),
 * executed as a thread, counts the source rows, optionally truncates the target when truncFlag is
 * 1, builds an INSERT from the source column metadata and sends rows in batches of 5000. Each
 * batch is committed through the connection stored in ds_dstConn, so exeps works only after run
 * has opened it. compareTableCount checks row counts only. compareTableContent loads both tables
 * in parallel into per-thread caches keyed by primary key, then reports rows present on one side
 * only and columns whose values differ; the helper methods convert Oracle and LOB values for
 * binding, equality and display.
 */
package com.brabelor.tools;

import com.brabelor.tools.util.CacheUtil;
import com.brabelor.tools.vo.CompareResult;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.sql.DataSource;
import javax.sql.rowset.serial.SerialBlob;
import javax.sql.rowset.serial.SerialClob;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import oracle.sql.TIMESTAMP;

import org.ehcache.Cache;

@Slf4j
public class DataTranc extends Thread {
	private DataSource sourceDb;
	private DataSource targetDb;
	private String tableName;
	/**
	 * Opened at the start of run() and closed in its finally block; only run() uses it.
	 */
	private Connection ds_srcConn;
	/**
	 * Opened by run() with auto-commit off, so exeps can commit or roll back each batch on it;
	 * closed at the end of run().
	 */
	private Connection ds_dstConn;
	/**
	 * Defaults to 0, which leaves the target table untouched; only the value 1 makes run()
	 * truncate the target before copying.
	 */
	private Integer truncFlag = 0;

	/**
	 * 获取表的主键信息
	 * @param conn 数据库连接
	 * @param tableName 表名
	 * @param isOracle 是否为Oracle数据库
	 * @return 主键字段名列表
	 * @throws SQLException 数据库操作异常
	 */
	private List<String> getPrimaryKeys(Connection conn, String tableName, boolean isOracle) throws SQLException {
		List<String> primaryKeys = new ArrayList<>();
		DatabaseMetaData metaData = null;
		ResultSet pkRs = null;

		try {
			metaData = conn.getMetaData();
			// 对于Oracle数据库，需要将表名转为大写
			String tableNameForQuery = isOracle ? tableName.toUpperCase() : tableName;

			// Catalog and schema are null, so the lookup is not narrowed to one schema. The driver
			// returns one row per key column, ordered by COLUMN_NAME.
			pkRs = metaData.getPrimaryKeys(null, null, tableNameForQuery);
			while (pkRs.next()) {
				String columnName = pkRs.getString("COLUMN_NAME");
				primaryKeys.add(columnName);
			}
		} finally {
			// Only the metadata result set is closed here; the connection belongs to the caller.
			if (pkRs != null) pkRs.close();
		}

		return primaryKeys;
	}

	/**
	 * 构建ORDER BY子句
	 * @param primaryKeys 主键字段名列表
	 * @param isOracle 是否为Oracle数据库
	 * @return 排序子句
	 */
	private String buildOrderByClause(List<String> primaryKeys, boolean isOracle) {
		// An empty key list yields no clause at all, so a caller can append the result
		// unconditionally.
		if (primaryKeys.isEmpty()) {
			return "";
		}

		StringBuilder orderBy = new StringBuilder(" ORDER BY ");
		for (int i = 0; i < primaryKeys.size(); i++) {
			if (i > 0) {
				orderBy.append(", ");
			}
			String pkColumn = primaryKeys.get(i);
			// Oracle names are upper-cased and left unquoted, while other databases get
			// double-quoted names that keep their case. For keys [id, seq] the results are " ORDER
			// BY ID, SEQ" and " ORDER BY \"id\", \"seq\"".
			if (isOracle) {
				orderBy.append(pkColumn.toUpperCase());
			} else {
				orderBy.append("\"").append(pkColumn).append("\"");
			}
		}

		return orderBy.toString();
	}

	/**
	 * 比较表记录数
	 * @return 源表和目标表记录数是否相等
	 */
	@SneakyThrows
	public boolean compareTableCount() {
		Connection srcConn = null;
		Connection dstConn = null;
		Statement srcSt = null;
		Statement dstSt = null;
		ResultSet srcRs = null;
		ResultSet dstRs = null;

		try {
			srcConn = sourceDb.getConnection();
			dstConn = targetDb.getConnection();

			// 构建COUNT查询SQL
			String countSql = "SELECT COUNT(1) FROM " + tableName;
			// The same unquoted SQL runs on both databases, so each side resolves the table name
			// by its own case rules.
			log.info("执行数据源表计数SQL: {}", countSql);

			// 查询源库表记录数
			srcSt = srcConn.createStatement();
			srcRs = srcSt.executeQuery(countSql);
			// A COUNT query always returns one row, so next() is not checked.
			srcRs.next();
			long srcCount = srcRs.getLong(1);

			// 查询目标库表记录数
			dstSt = dstConn.createStatement();
			dstRs = dstSt.executeQuery(countSql);
			dstRs.next();
			long dstCount = dstRs.getLong(1);

			log.info("表 {} 在源数据库中有 {} 条记录，在目标数据库中有 {} 条记录", tableName, srcCount, dstCount);

			return srcCount == dstCount;

		} catch (SQLException e) {
			log.error("比较表记录数时出错", e);
			// Rethrown after logging; @SneakyThrows lets the checked SQLException leave a method
			// that declares none.
			throw e;
		} finally {
			// Each close has its own try, so a failure closing one resource still lets the rest
			// close.
			if (srcRs != null) try { srcRs.close(); } catch (SQLException e) { log.error("关闭ResultSet出错", e); }
			if (dstRs != null) try { dstRs.close(); } catch (SQLException e) { log.error("关闭ResultSet出错", e); }
			if (srcSt != null) try { srcSt.close(); } catch (SQLException e) { log.error("关闭Statement出错", e); }
			if (dstSt != null) try { dstSt.close(); } catch (SQLException e) { log.error("关闭Statement出错", e); }
			if (srcConn != null) try { srcConn.close(); } catch (SQLException e) { log.error("关闭Connection出错", e); }
			if (dstConn != null) try { dstConn.close(); } catch (SQLException e) { log.error("关闭Connection出错", e); }
		}
	}

	/**
	 * 比较表内容
	 * @param maxcheckcount 最大检查行数，超过此值只比较记录数
	 * @return 表内容比对结果
	 */
	@SneakyThrows
	public CompareResult compareTableContent(long maxcheckcount) {
		// Every return from the try block, including the early ones, passes through the finally
		// block, so commitTime is set and the caches are removed in all cases.
		CompareResult result = new CompareResult(tableName);
		long startTime = System.currentTimeMillis();

		Connection srcConn = null;
		Connection dstConn = null;
		Statement srcSt = null;
		Statement dstSt = null;
		ResultSet srcRs = null;
		ResultSet dstRs = null;

		try {
			// 获取数据库连接
			srcConn = sourceDb.getConnection();
			dstConn = targetDb.getConnection();

			// 设置数据库连接的事务隔离级别
			srcConn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
			dstConn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);

			// 关闭自动提交
			srcConn.setAutoCommit(false);
			dstConn.setAutoCommit(false);

			// 首先比较记录数
			String srcCountSql = "SELECT COUNT(1) FROM \"" + tableName + "\"";
			// The source name is double-quoted with its case kept, while the target name is
			// upper-cased and unquoted, so a source table named orders is matched with target
			// table ORDERS.
			String dstCountSql = "SELECT COUNT(1) FROM " + tableName.toUpperCase();
			log.info("源库执行计数SQL: {}", srcCountSql);
			log.info("目标库执行计数SQL: {}", dstCountSql);

			// 使用默认游标查询计数
			srcSt = srcConn.createStatement();
			srcRs = srcSt.executeQuery(srcCountSql);
			srcRs.next();
			result.setSourceCount(srcRs.getLong(1));

			dstSt = dstConn.createStatement();
			dstRs = dstSt.executeQuery(dstCountSql);
			dstRs.next();
			result.setTargetCount(dstRs.getLong(1));

			result.setCountEqual(result.getSourceCount() == result.getTargetCount());
			log.info("源库记录数: {}, 目标库记录数: {}", result.getSourceCount(), result.getTargetCount());

			// 如果记录数超过maxcheckcount，仅比对记录数
			if (result.getSourceCount() > maxcheckcount || result.getTargetCount() > maxcheckcount) {
				log.info("表 {} 记录数超过{}，仅比对记录数", tableName, maxcheckcount);
				if (!result.isCountEqual()) {
					result.setErrorMessage(String.format("记录数不一致。源库：%d，目标库：%d",
							result.getSourceCount(), result.getTargetCount()));
				}
				return result;
			}

			// 获取源表的主键字段
			List<String> srcPrimaryKeys = getPrimaryKeys(srcConn, tableName, false);
			if (srcPrimaryKeys.isEmpty()) {
				result.setErrorMessage("源表没有主键，无法进行比对");
				return result;
			}
			log.info("表 {} 的主键字段: {}", tableName, String.join(", ", srcPrimaryKeys));

			// 构建主键选择子句
			StringBuilder pkSelectClause = new StringBuilder();
			for (String pk : srcPrimaryKeys) {
				if (pkSelectClause.length() > 0) {
					pkSelectClause.append(", ");
				}
				pkSelectClause.append("\"").append(pk).append("\"");
			}

			// 构建全表查询SQL
			String srcSelectSql = "SELECT * FROM \"" + tableName + "\"";
			String dstSelectSql = "SELECT * FROM " + tableName.toUpperCase();

			log.info("源库执行SQL: {}", srcSelectSql);
			log.info("目标库执行SQL: {}", dstSelectSql);

			// 关闭计数查询的资源
			srcRs.close();
			dstRs.close();
			srcSt.close();
			dstSt.close();

			// 使用只进只读的ResultSet
			srcSt = srcConn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			dstSt = dstConn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

			// 设置获取大小
			srcSt.setFetchSize(5000);

			srcRs = srcSt.executeQuery(srcSelectSql);
			dstRs = dstSt.executeQuery(dstSelectSql);

			// 获取元数据信息
			ResultSetMetaData metaData = srcRs.getMetaData();
			int columnCount = metaData.getColumnCount();

			// 创建存储记录的缓存
			Cache<String, Map<String, Object>> srcRecords = CacheUtil.getCache("srcRecords" + getId());
			Cache<String, Map<String, Object>> dstRecords = CacheUtil.getCache("dstRecords" + getId());

			// 使用CountDownLatch协调线程
			final CountDownLatch latch = new CountDownLatch(2);
			// A one-element array lets the lambdas record a failure that the calling thread reads
			// after the latch opens.
			final Exception[] loadError = new Exception[1];
			ExecutorService executor = Executors.newFixedThreadPool(2);

			// 并行加载源库数据
			final ResultSet finalSrcRs = srcRs;
			executor.submit(() -> {
				try {
					log.info("开始并行加载源库记录...");
					while (finalSrcRs.next()) {
						// The key string is built before the columns are read, while the cursor is
						// still on this row.
						String pkValue = getPrimaryKeyValue(finalSrcRs, srcPrimaryKeys);
						Map<String, Object> record = new HashMap<>();
						for (int i = 1; i <= columnCount; i++) {
							String colName = metaData.getColumnName(i);
							Object value = finalSrcRs.getObject(i);
							// LOB values are copied through serializable so they remain readable
							// after the result set moves on and is closed.
							record.put(colName, serializable(value));
						}
						srcRecords.put(pkValue, record);
					}
					log.info("源库记录加载完成，共加载 {} 条记录", srcRecords.iterator().hasNext() ? "多" : "0");
				} catch (Exception e) {
					log.error("加载源库记录出错", e);
					loadError[0] = e;
				} finally {
					latch.countDown();
				}
			});

			// 并行加载目标库数据
			final ResultSet finalDstRs = dstRs;
			executor.submit(() -> {
				try {
					log.info("开始并行加载目标库记录...");
					while (finalDstRs.next()) {
						// Uses the source key names, so a target table without those columns fails
						// here and the load error ends the comparison.
						String pkValue = getPrimaryKeyValue(finalDstRs, srcPrimaryKeys);
						Map<String, Object> record = new HashMap<>();
						for (int i = 1; i <= columnCount; i++) {
							String colName = metaData.getColumnName(i);
							Object value = finalDstRs.getObject(i);
							record.put(colName, serializable(value));
						}
						dstRecords.put(pkValue, record);
					}
					log.info("目标库记录加载完成，共加载 {} 条记录", dstRecords.iterator().hasNext() ? "多" : "0");
				} catch (Exception e) {
					log.error("加载目标库记录出错", e);
					loadError[0] = e;
				} finally {
					latch.countDown();
				}
			});

			// 等待数据加载完成
			latch.await();
			executor.shutdown();
			// 加载出错时缓存不完整, 不进行比对
			if (loadError[0] != null) {
				result.setErrorMessage("加载记录出错: " + loadError[0]);
				return result;
			}

			// 开始比对数据
			log.info("并行数据加载完成，开始比对数据...");
			int rowNum = 0;
			// Only the first 100 mismatching rows keep details. mismatchCount still counts every
			// mismatching row, so 250 differing rows give a count of 250 and 100 details.
			final int MAX_MISMATCH_DETAILS = 100;

			// 遍历源库记录
			for (Cache.Entry<String, Map<String, Object>> entry : srcRecords) {
				String pkValue = entry.getKey();
				Map<String, Object> srcRecord = entry.getValue();
				Map<String, Object> dstRecord = dstRecords.get(pkValue);

				// rowNum is the position in the source cache iteration, not a row number in the
				// table. Target-only rows continue the same numbering after it.
				rowNum++;

				if (dstRecord == null) {
					// 目标库中缺少记录
					CompareResult.RecordMismatch mismatch = new CompareResult.RecordMismatch(rowNum);
					mismatch.setPrimaryKeyValues("源库独有记录: " + formatPrimaryKeyValues(srcPrimaryKeys, srcRecord));
					result.setMismatchCount(result.getMismatchCount() + 1);
					if (result.getMismatchDetails().size() < MAX_MISMATCH_DETAILS) {
						result.getMismatchDetails().add(mismatch);
					}
					continue;
				}

				// 比对字段值
				boolean rowEqual = true;
				CompareResult.RecordMismatch recordMismatch = new CompareResult.RecordMismatch(rowNum);
				recordMismatch.setPrimaryKeyValues(formatPrimaryKeyValues(srcPrimaryKeys, srcRecord));

				// Columns are taken from the source metadata and looked up by name in both
				// records. A column missing from the target record reads as null and matches only
				// a null source value.
				for (int i = 1; i <= columnCount; i++) {
					String columnName = metaData.getColumnName(i);
					Object srcValue = srcRecord.get(columnName);
					Object dstValue = dstRecord.get(columnName);

					if (!compareObjects(srcValue, dstValue)) {
						rowEqual = false;
						recordMismatch.getColumnMismatches().add(new CompareResult.ColumnMismatch(
								columnName,
								formatValue(srcValue),
								formatValue(dstValue)
						));
					}
				}

				if (!rowEqual) {
					result.setMismatchCount(result.getMismatchCount() + 1);
					if (result.getMismatchDetails().size() < MAX_MISMATCH_DETAILS) {
						result.getMismatchDetails().add(recordMismatch);
					}
				}
			}

			// 检查目标库中是否有源库没有的记录
			for (Cache.Entry<String, Map<String, Object>> entry : dstRecords) {
				String pkValue = entry.getKey();
				// Only target keys that are absent from the source are reported here. Keys present
				// on both sides were already compared in the loop above.
				if (!srcRecords.containsKey(pkValue)) {
					rowNum++;
					CompareResult.RecordMismatch mismatch = new CompareResult.RecordMismatch(rowNum);
					mismatch.setPrimaryKeyValues("目标库独有记录: " + formatPrimaryKeyValues(srcPrimaryKeys, entry.getValue()));
					result.setMismatchCount(result.getMismatchCount() + 1);
					if (result.getMismatchDetails().size() < MAX_MISMATCH_DETAILS) {
						result.getMismatchDetails().add(mismatch);
					}
				}
			}

		} catch (SQLException e) {
			// Only SQLException is turned into an error message on the result; other exceptions
			// thrown on this thread leave the method through @SneakyThrows.
			log.error("比较表内容时出错: {}", e.getMessage(), e);
			result.setErrorMessage(e.getMessage());
		} finally {
			// 提交事务
			if (srcConn != null) {
				// Commit ends the read-only transaction begun by setAutoCommit(false); no data was
				// changed.
				try { srcConn.commit(); } catch (SQLException e) { log.error("提交事务出错", e); }
			}
			if (dstConn != null) {
				try { dstConn.commit(); } catch (SQLException e) { log.error("提交事务出错", e); }
			}

			// 关闭资源
			if (srcRs != null) try { srcRs.close(); } catch (SQLException e) { log.error("关闭ResultSet出错", e); }
			if (dstRs != null) try { dstRs.close(); } catch (SQLException e) { log.error("关闭ResultSet出错", e); }
			if (srcSt != null) try { srcSt.close(); } catch (SQLException e) { log.error("关闭Statement出错", e); }
			if (dstSt != null) try { dstSt.close(); } catch (SQLException e) { log.error("关闭Statement出错", e); }
			if (srcConn != null) try { srcConn.close(); } catch (SQLException e) { log.error("关闭Connection出错", e); }
			if (dstConn != null) try { dstConn.close(); } catch (SQLException e) { log.error("关闭Connection出错", e); }

			// 移除本地缓存
			CacheUtil.removeCache("srcRecords" + getId());
			CacheUtil.removeCache("dstRecords" + getId());

			result.setCompareTime(System.currentTimeMillis() - startTime);
		}
		return result;
	}

	/**
	 * 获取记录的主键值
	 * @param rs 记录集
	 * @param primaryKeys 主键字段名列表
	 * @return 主键值字符串
	 * @throws SQLException 数据库操作异常
	 */
	private String getPrimaryKeyValue(ResultSet rs, List<String> primaryKeys) throws SQLException {
		// Key values are joined with ':' in key-list order, and null becomes the text "null". For
		// keys (ID, SEQ) with values 7 and null, the key is "7:null".
		StringBuilder pkValue = new StringBuilder();
		for (String pk : primaryKeys) {
			if (pkValue.length() > 0) {
				pkValue.append(":");
			}
			Object value = rs.getObject(pk);
			pkValue.append(value == null ? "null" : value.toString());
		}
		return pkValue.toString();
	}

	/**
	 * 格式化主键值
	 * @param primaryKeys 主键字段名列表
	 * @param record 记录
	 * @return 格式化后的主键值字符串
	 */
	private String formatPrimaryKeyValues(List<String> primaryKeys, Map<String, Object> record) {
		StringBuilder result = new StringBuilder();
		for (String pk : primaryKeys) {
			if (result.length() > 0) {
				result.append("; ");
			}
			// Values are rendered with formatValue, so keys ID and CODE give text such as "ID=7;
			// CODE=A1".
			result.append(pk).append("=").append(formatValue(record.get(pk)));
		}
		return result.toString();
	}

	/**
	 * 比较两个对象是否相等
	 * 
	 * @param obj1 对象1
	 * @param obj2 对象2
	 * @return 是否相等
	 */
	@SneakyThrows
	private boolean compareObjects(Object obj1, Object obj2) {
		// 空值比较
		if (obj1 == null && obj2 == null) return true;
		// Exactly one side is null here, which always counts as a difference.
		if (obj1 == null || obj2 == null) return false;

		// 数字类型比较 (处理不同数据库间的数字类型差异)
		if (isNumber(obj1) && isNumber(obj2)) {
			try {
				// Numbers of different Java types are compared by value. Integer 5 and BigDecimal
				// 5.00 are unequal under equals, because the types and scales differ, but
				// compareTo returns 0, so they match.
				BigDecimal bd1 = toBigDecimal(obj1);
				BigDecimal bd2 = toBigDecimal(obj2);
				
				// 使用compareTo比较数值大小 (避免精度问题)
				if (bd1.compareTo(bd2) == 0) return true;
				
				return false;
			} catch (Exception e) {
				log.error("比较数字时出错: {}", e.getMessage());
				return false;
			}
		}
		
		// 处理Oracle TIMESTAMP类型
		if (obj1 instanceof TIMESTAMP || obj2 instanceof TIMESTAMP) {
			// If one side is an Oracle TIMESTAMP and the other is neither TIMESTAMP nor Timestamp,
			// one of these stays null. The block is then skipped, and the later checks end in
			// equals.
			Timestamp ts1 = null;
			Timestamp ts2 = null;
			
			if (obj1 instanceof TIMESTAMP) {
				ts1 = ((TIMESTAMP) obj1).timestampValue();
			} else if (obj1 instanceof Timestamp) {
				ts1 = (Timestamp) obj1;
			}
			
			if (obj2 instanceof TIMESTAMP) {
				ts2 = ((TIMESTAMP) obj2).timestampValue();
			} else if (obj2 instanceof Timestamp) {
				ts2 = (Timestamp) obj2;
			}
			
			if (ts1 != null && ts2 != null) {
				// 比较时间戳值 (毫秒级)
				if (ts1.getTime() == ts2.getTime()) return true;
				
				return false;
			}
		}

		// BLOB类型比较
		if (obj1 instanceof Blob && obj2 instanceof Blob) {
			try {
				Blob blob1 = (Blob) obj1;
				Blob blob2 = (Blob) obj2;
				
				// 比较长度
				if (blob1.length() != blob2.length()) return false;
				
				// 比较内容
				return compareStreams(blob1.getBinaryStream(), blob2.getBinaryStream());
			} catch (SQLException e) {
				log.error("比较BLOB数据时出错", e);
				return false;
			}
		}

		// CLOB类型比较
		if (obj1 instanceof Clob && obj2 instanceof Clob) {
			try {
				Clob clob1 = (Clob) obj1;
				Clob clob2 = (Clob) obj2;
				
				// 比较长度
				if (clob1.length() != clob2.length()) return false;
				
				// 比较内容
				return compareReaders(clob1.getCharacterStream(), clob2.getCharacterStream());
			} catch (SQLException e) {
				log.error("比较CLOB数据时出错", e);
				return false;
			}
		}

		// 二进制类型按内容比较
		if (obj1 instanceof byte[] && obj2 instanceof byte[]) {
			// Arrays compare by identity under equals, so byte arrays need a content comparison.
			return Arrays.equals((byte[]) obj1, (byte[]) obj2);
		}

		// 其他类型使用equals比较
		return obj1.equals(obj2);
	}

	/**
	 * 将BLOB/CLOB转为可序列化的副本, 以便放入磁盘缓存
	 * @param value 字段值
	 * @return 可序列化的字段值
	 */
	private Object serializable(Object value) throws SQLException {
		// SerialBlob and SerialClob read the full content into memory when constructed, so the
		// copy no longer depends on the open result set or its connection.
		if (value instanceof Blob) return new SerialBlob((Blob) value);
		if (value instanceof Clob) return new SerialClob((Clob) value);
		return value;
	}

	/**
	 * 判断对象是否为数字类型
	 * @param obj 待判断的对象
	 * @return 是否为数字类型
	 */
	private boolean isNumber(Object obj) {
		return obj instanceof Number;
	}

	/**
	 * 将对象转换为BigDecimal
	 * @param obj 对象
	 * @return BigDecimal对象
	 */
	private BigDecimal toBigDecimal(Object obj) {
		// Both callers handle null before calling, so this branch is not reached from them.
		if (obj == null) return BigDecimal.ZERO;
		if (obj instanceof BigDecimal) return (BigDecimal) obj;
		if (obj instanceof String) return new BigDecimal((String) obj);
		// Conversion goes through toString, so Double 0.1 becomes exactly 0.1 rather than the
		// longer binary expansion of that double.
		if (obj instanceof Number) return new BigDecimal(obj.toString());
		throw new IllegalArgumentException("Cannot convert to BigDecimal: " + obj);
	}

	/**
	 * 比较两个输入流的内容
	 * @param is1 输入流1
	 * @param is2 输入流2
	 * @return 内容是否相同
	 */
	private boolean compareStreams(InputStream is1, InputStream is2) {
		try {
			int bufferSize = 1024;
			byte[] buffer1 = new byte[bufferSize];
			byte[] buffer2 = new byte[bufferSize];
			int bytesRead1, bytesRead2;
			
			// Both streams are read in full buffers, so equal contents give equal counts at each
			// step however the streams split their reads. Both streams are closed on every exit.
			while ((bytesRead1 = is1.readNBytes(buffer1, 0, bufferSize)) > 0) {
				bytesRead2 = is2.readNBytes(buffer2, 0, bufferSize);
				if (bytesRead1 != bytesRead2) return false;
				
				// 比较缓冲区内容
				for (int i = 0; i < bytesRead1; i++) {
					if (buffer1[i] != buffer2[i]) return false;
				}
			}
			
			// 检查is2是否也已读完
			return is2.read() == -1;
		} catch (IOException e) {
			log.error("比较输入流时出错", e);
			return false;
		} finally {
			try {
				is1.close();
				is2.close();
			} catch (IOException e) {
				log.error("关闭输入流时出错", e);
			}
		}
	}

	/**
	 * 比较两个Reader的内容
	 * @param reader1 Reader1
	 * @param reader2 Reader2
	 * @return 内容是否相同
	 */
	private boolean compareReaders(Reader reader1, Reader reader2) {
		try {
			int bufferSize = 1024;
			char[] buffer1 = new char[bufferSize];
			char[] buffer2 = new char[bufferSize];
			int charsRead1, charsRead2;
			
			// readFully fills the whole buffer unless the reader ends, so equal texts give equal
			// counts even if the two readers return different chunk sizes.
			while ((charsRead1 = readFully(reader1, buffer1)) != -1) {
				charsRead2 = readFully(reader2, buffer2);
				if (charsRead1 != charsRead2) return false;
				
				// 比较缓冲区内容
				for (int i = 0; i < charsRead1; i++) {
					if (buffer1[i] != buffer2[i]) return false;
				}
			}
			
			// 检查reader2是否也已读完
			return reader2.read() == -1;
		} catch (IOException e) {
			log.error("比较Reader时出错", e);
			return false;
		} finally {
			try {
				reader1.close();
				reader2.close();
			} catch (IOException e) {
				log.error("关闭Reader时出错", e);
			}
		}
	}

	/**
	 * 读满缓冲区, 直到读完为止
	 * @param reader Reader
	 * @param buffer 缓冲区
	 * @return 读取的字符数, 已读完时为-1
	 */
	private int readFully(Reader reader, char[] buffer) throws IOException {
		int count = 0;
		int read;
		// Keeps reading until the buffer is full or the reader ends. With a 1024-char buffer and
		// reads of 300 and 724 chars, the count reaches 1024 after two calls.
		while (count < buffer.length && (read = reader.read(buffer, count, buffer.length - count)) != -1) {
			count += read;
		}
		// 0 characters read is reported as -1, so the caller's loop ends exactly at end of input.
		return count == 0 ? -1 : count;
	}

	/**
	 * 格式化显示值
	 * @param value 待格式化的值
	 * @return 格式化后的字符串
	 */
	@SneakyThrows
	private String formatValue(Object value) {
		if (value == null) return "null";
		
		// 数字类型格式化
		if (isNumber(value)) {
			try {
				// toPlainString avoids exponent notation. BigDecimal 1E+3 is shown as 1000.
				return toBigDecimal(value).toPlainString(); // 返回纯数字字符串，不使用科学计数法
			} catch (Exception e) {
				return value.toString();
			}
		}

		// Oracle TIMESTAMP类型格式化
		if (value instanceof TIMESTAMP) {
			Timestamp ts = ((TIMESTAMP) value).timestampValue();
			// The pattern stops at seconds, so two timestamps that differ only in milliseconds
			// look the same in a mismatch report even though compareObjects found them different.
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(ts);
		}

		// 日期时间类型格式化
		if (value instanceof Timestamp) {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(value);
		}

		// BLOB/CLOB类型处理
		if (value instanceof Blob || value instanceof Clob) {
			// Only the class name is shown. Values taken from the caches are serial copies, so the
			// text is, for example, [SerialClob].
			return "[" + value.getClass().getSimpleName() + "]";
		}

		return value.toString();
	}

	/**
	 * 构造函数
	 * @param sourceDb 源数据源
	 * @param targetDb 目标数据源
	 * @param tableName 表名
	 */
	public DataTranc(DataSource sourceDb, DataSource targetDb, String tableName) {
		this.sourceDb = sourceDb;
		this.targetDb = targetDb;
		this.tableName = tableName;
	}

	/**
	 * 构造函数
	 * @param sourceDb 源数据源
	 * @param targetDb 目标数据源
	 * @param tableName 表名
	 * @param truncFlag 是否截断表标志
	 */
	public DataTranc(DataSource sourceDb, DataSource targetDb, String tableName, Integer truncFlag) {
		this.sourceDb = sourceDb;
		this.targetDb = targetDb;
		this.tableName = tableName;
		this.truncFlag = truncFlag;
	}

	@Override
	@SneakyThrows
	public void run() {
		// Both connections go into fields because exeps commits and rolls back through ds_dstConn.
		// Auto-commit is off, so each exeps call ends one transaction on the target.
		ds_srcConn = sourceDb.getConnection();
		ds_dstConn = targetDb.getConnection();
		ds_dstConn.setAutoCommit(false);

		int rscount;
		int errnum;
		try {
			Statement srcst = ds_srcConn.createStatement(ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);
			srcst.setFetchSize(20000);
			// The count is used only for the final log line; the copy loop itself is driven by the
			// select below.
			ResultSet rs = srcst.executeQuery("select count(*) from " + tableName);
			rs.next();
			rscount = rs.getInt(1);
			srcst.close();

			srcst = ds_srcConn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			srcst.setFetchSize(20000);
			rs = srcst.executeQuery("select * from " + tableName);
			

			log.info("{}共有{}条数据", tableName, rscount);
			// TRUNCATE runs before any insert. Whether it commits by itself depends on the target
			// database.
			if(truncFlag==1){
				String truncateSql = "truncate table " + tableName;
				log.info("执行truncateSql:{}", truncateSql);
				Statement statement = ds_dstConn.createStatement();
				statement.execute(truncateSql);
				statement.close();
			}

			ResultSetMetaData rsmd = rs.getMetaData();
			// The INSERT lists the source columns in result-set order, so parameter i binds column
			// i of the current row.
			String insertSql = getSql(rsmd);
			
			log.info("生成insertSql:{}", insertSql);
			PreparedStatement ps = ds_dstConn.prepareStatement(insertSql);
			int columnCount = rsmd.getColumnCount();
			int execount = 0;
			errnum = 0;
			List<Object[]> sqllist = new ArrayList<Object[]>();
			while (rs.next()) {
				execount++;
				Object[] objs = new Object[columnCount];
				boolean rowerr = false;
				for (int i = 1; i <= columnCount; i++) {
					objs[i - 1] = rs.getObject(i);
					try {
						// Oracle LOBs are recognised by the driver's class name and read in full
						// into memory before binding. Oracle TIMESTAMP is converted to
						// java.sql.Timestamp before binding.
						if (objs[i - 1] != null && "BLOB".equals(objs[i - 1].getClass().getSimpleName())) {
							//oracle blob
							setBlob(i, objs[i - 1], ps);
						} else if (objs[i - 1] != null && ("CLOB".equals(objs[i - 1].getClass().getSimpleName()) || "ClobProxyImpl".equals(objs[i - 1].getClass().getSimpleName()))) {
							//oracle clob
							setClob(i, objs[i - 1], ps);
						} else if (objs[i - 1] != null && objs[i - 1] instanceof TIMESTAMP) {
							// oracle TIMESTAMP
							ps.setObject(i, ((TIMESTAMP) objs[i - 1]).timestampValue());
						} else {
							ps.setObject(i, objs[i - 1]);
						}
					} catch (Exception e) {
						log.error("设置参数时出错", e);
						log.error("参数i:{},值类型:{}", i, objs[i - 1] == null ? "null" : objs[i - 1].getClass().getName());
						rowerr = true;
					}
				}

				// 参数设置出错的行不入批, 计为出错
				if (rowerr) {
					errnum++;
				} else {
					sqllist.add(objs);

					ps.addBatch();
				}
				int commitf = 5000;
				// execount counts every row read, including rows that failed to bind. With 12000
				// rows, batches are sent after rows 5000 and 10000, and the final call below sends
				// the remaining 2000.
				if (commitf != -1 && execount % commitf == 0) {
					errnum += exeps(ps, tableName, sqllist, insertSql);
				}

			}

			// This flushes the last partial batch; it still runs when no rows remain.
			errnum += exeps(ps, tableName, sqllist, insertSql);

			ps.close();
			srcst.close();

		} finally {
			// Connections are closed even if the copy fails. Rows in a batch that was not yet
			// executed are then not committed here.
			ds_dstConn.close();
			ds_srcConn.close();
		}

		/* 代码执行计数 */
		log.info(tableName + "割接完成.共" + rscount + "条记录,其中出错:" + errnum + "条");
	}

	/**
	 * A failed batch or commit is logged, rolled back and not rethrown. The row list is cleared
	 * either way, so the next batch starts empty. Returns the row count of a failed batch, else 0.
	 */
	public int exeps(PreparedStatement ps, String dsttb, List<Object[]> sqllist, String sql) throws SQLException {
		int errflag = 0;
		try {
			log.info("[" + dsttb + "]开始提交!数据量:" + sqllist.size());
			long time = System.currentTimeMillis();
			// Execution and commit are timed separately for the log line.
			ps.executeBatch();
			long exetime = System.currentTimeMillis();
			ds_dstConn.commit();
			long subtime = System.currentTimeMillis();
			log.info("[" + dsttb + "]提交完毕!执行耗时:" + (exetime - time) + "ms,提交耗时:" + (subtime - exetime) + "ms.");
		} catch (Exception e) {
			log.error("[" + dsttb + "]提交失败!", e);
			// Rolling back discards the whole batch, so every row in sqllist is counted as an
			// error even if only one row was rejected.
			ds_dstConn.rollback();
			errflag = sqllist.size();
		}

		sqllist.clear();
		return errflag;
	}

	public void setClob(int index, Object param, PreparedStatement ps) throws SQLException {
		try {
			Reader reader;
			// ClobProxyImpl is not cast to Clob. Its getCharacterStream is found and called by
			// reflection.
			if ("ClobProxyImpl".equals(param.getClass().getSimpleName())) {
				Method method = param.getClass().getMethod("getCharacterStream");
				reader = (Reader) method.invoke(param);
			} else {
				reader = ((Clob) param).getCharacterStream();
			}

			BufferedReader br = new BufferedReader(reader);

			CharArrayWriter caw = new CharArrayWriter();

			char[] cars = new char[1000];
			int rc;
			try {
				// The whole CLOB is copied into memory in 1000-char chunks, so the value bound
				// with setCharacterStream has a known length.
				while ((rc = br.read(cars, 0, 1000)) > 0) {
					caw.write(cars, 0, rc);
				}
				caw.flush();
				br.close();
			} catch (Exception e) {
				log.error("读取CLOB内容时出错", e);
				throw new SQLException("读取CLOB内容时出错", e);
			}

			char[] carrs = caw.toCharArray();
			CharArrayReader car = new CharArrayReader(carrs);

			ps.setCharacterStream(index, car, carrs.length);
		} catch (Exception e) {
			log.error("处理CLOB类型时出错", e);
			// Any failure, including reflection errors, is rethrown as SQLException. The caller in
			// run() catches it and marks the row as an error.
			throw new SQLException("处理CLOB类型时出错", e);
		}
	}

	public void setBlob(int index, Object param, PreparedStatement ps) throws SQLException {
		byte[] blos = new byte[1000];
		// The whole BLOB is buffered in memory. A read error is rethrown, so no partial value is
		// bound.
		InputStream is = ((Blob) param).getBinaryStream();

		ByteArrayOutputStream aos = new ByteArrayOutputStream();

		try {
			int rc = 0;
			while ((rc = is.read(blos, 0, 1000)) > 0) {
				aos.write(blos, 0, rc);
			}
			aos.flush();
			is.close();
		} catch (Exception e) {
			throw new SQLException("读取BLOB内容时出错", e);
		}

		byte[] bytes = aos.toByteArray();

		ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
		// The length is passed along with the stream, so the driver knows the full size of the
		// copied bytes.
		ps.setBinaryStream(index, bis, bytes.length);
	}

	//生成SQL的写法
	public String getSql(ResultSetMetaData rsmd) throws Exception {
		Map<String, String> spcol = new HashMap<String, String>();

		StringBuilder sb = new StringBuilder("insert into ");
		sb.append(tableName);

		sb.append("(");

		int colcount = rsmd.getColumnCount();
		StringBuffer placeholders = new StringBuffer();

		for (int i = 1; i <= colcount; i++) {
			// Names are trimmed and upper-cased. Source columns id and name give "insert into
			// T(ID,NAME) values(?,?)".
			String srcColname = rsmd.getColumnName(i).trim().toUpperCase();

			if (spcol.get(srcColname) != null) {
				//如果是转义字符
				sb.append(spcol.get(srcColname));
			} else {
				sb.append(srcColname);
			}
			// One placeholder is added per column, and commas are added to both lists except after
			// the last column, so the two lists always have the same length.
			placeholders.append("?");
			if (i != colcount) {
				placeholders.append(",");
				sb.append(",");
			}

		}

		sb.append(") values(");
		sb.append(placeholders);
		sb.append(")");
		return sb.toString();
	}

}
