/*
 * Runs DataTranc and CacheUtil against two H2 in-memory databases in PostgreSQL mode and checks
 * copying, count and content comparison, LOB binding, failed-batch counting and cache sharing. The
 * exec and query helpers run raw SQL, each on a connection of its own. createItems builds a
 * three-row source table and an empty target that differ only in the price type. Most tests call
 * run or compareTableContent directly on the test thread. The thread-pool tests check that
 * comparisons of different tables, and simultaneous cache lookups, do not interfere.
 */
package com.brabelor.tools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.sql.DataSource;
import javax.sql.rowset.serial.SerialBlob;
import javax.sql.rowset.serial.SerialClob;
import javax.sql.rowset.serial.SerialException;

import org.ehcache.Cache;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.Test;

import com.brabelor.tools.util.CacheUtil;
import com.brabelor.tools.vo.CompareResult;

class DataTrancTest {
    /**
     * JUnit Jupiter creates a new instance for each test method by default, so every test gets its
     * own pair of databases and can reuse table names like items.
     */
    private final DataSource src = h2();
    private final DataSource dst = h2();

    private static DataSource h2() {
        JdbcDataSource ds = new JdbcDataSource();
        // The random UUID keeps the database names apart, and DB_CLOSE_DELAY=-1 keeps a database
        // alive after its last connection closes, which exec and query need because each opens and
        // closes its own connection.
        ds.setURL("jdbc:h2:mem:" + UUID.randomUUID() + ";MODE=PostgreSQL;DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1");
        return ds;
    }

    private static void exec(DataSource ds, String... sqls) throws Exception {
        try (Connection conn = ds.getConnection(); Statement st = conn.createStatement()) {
            for (String sql : sqls) {
                // Statements run in order on one auto-committing connection; the first one that
                // throws stops the rest.
                st.execute(sql);
            }
        }
    }

    private static long query(DataSource ds, String sql) throws Exception {
        try (Connection conn = ds.getConnection(); Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            // The result of next is not checked, so the query must return a row; count(*) always
            // does.
            rs.next();
            return rs.getLong(1);
        }
    }

    /**
     * targetPrice sets only the target's price column type, so tests can check how differently
     * scaled decimals compare; the source gets three rows, and only row 1 has a timestamp.
     */
    private void createItems(String targetPrice) throws Exception {
        exec(src, "create table items (id int primary key, name varchar(20), price decimal(10,2), created timestamp)",
                "insert into items values (1, 'a', 1.50, timestamp '2026-12-01 10:00:00'), (2, 'b', 2.00, null), (3, 'c', 3.25, null)");
        exec(dst, "create table items (id int primary key, name varchar(20), price " + targetPrice + ", created timestamp)");
    }

    @Test
    void copyWithTruncFlagOneReplacesTargetAcrossBatches() throws Exception {
        exec(src, "create table items (id int primary key, name varchar(20))",
                "insert into items select \"X\", 'n' || \"X\" from system_range(1, 5001)");
        // Row 0 is not in the source, so its absence after the copy shows that flag 1 clears the
        // target first.
        exec(dst, "create table items (id int primary key, name varchar(20))", "insert into items values (0, 'old')");

        // Calling run rather than start makes the copy finish on this thread before the asserts.
        new DataTranc(src, dst, "items", 1).run();

        assertEquals(5001, query(dst, "select count(*) from items"));
        assertEquals(0, query(dst, "select count(*) from items where id = 0"));
        // The id sums must match, which is 5001 * 5002 / 2 = 12,507,501 when every id arrives
        // once.
        assertEquals(query(src, "select sum(id) from items"), query(dst, "select sum(id) from items"));
        // The last source row must arrive with the name built as 'n' followed by its id.
        assertEquals(1, query(dst, "select count(*) from items where id = 5001 and name = 'n5001'"));
    }

    @Test
    void copyWithoutTruncFlagKeepsTargetRows() throws Exception {
        createItems("decimal(10,2)");
        exec(dst, "insert into items values (9, 'old', 9.00, null)");

        // Without the flag the target is expected to be appended to: 3 copied rows plus row 9
        // gives 4.
        new DataTranc(src, dst, "items").run();

        assertEquals(4, query(dst, "select count(*) from items"));
        assertEquals(1, query(dst, "select count(*) from items where id = 9"));
    }

    @Test
    void copySkipsARowWhoseBlobBreaksOffWhileRead() throws Exception {
        // A java_object column stores serialized objects, so reading the source returns the BLOB
        // instances themselves; the target column holds plain bytes.
        exec(src, "create table files (id int primary key, data java_object)");
        exec(dst, "create table files (id int primary key, data binary large object)");
        try (Connection conn = src.getConnection();
             PreparedStatement ps = conn.prepareStatement("insert into files values (?, ?)")) {
            // The first BLOB breaks only after 9 reads, more than its 4 bytes, so its stream ends
            // normally; the second throws on its third read.
            BLOB[] blobs = {new BLOB(new byte[] {1, 2, 3, 4}, 9), new BLOB(new byte[] {5, 6, 7, 8}, 2)};
            for (int i = 0; i < blobs.length; i++) {
                // serialized by hand: H2 would read a Blob given to setObject as a BLOB value
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                new ObjectOutputStream(bytes).writeObject(blobs[i]);
                ps.setInt(1, i + 1);
                // The serialized bytes go straight into the java_object column.
                ps.setBytes(2, bytes.toByteArray());
                ps.executeUpdate();
            }
        }

        new DataTranc(src, dst, "files").run();

        assertEquals(1, query(dst, "select count(*) from files"));
        // Only row 1 must arrive, and the hex literal is exactly its 4 bytes; row 2, whose stream
        // broke, must be skipped.
        assertEquals(1, query(dst, "select count(*) from files where id = 1 and data = X'01020304'"));
    }

    @Test
    void compareTableCountTellsEqualFromUnequal() throws Exception {
        createItems("decimal(10,2)");
        // The same instance answers before and after the copy, so compareTableCount reads the
        // counts again on each call.
        DataTranc tranc = new DataTranc(src, dst, "items");
        // Before the copy the source has 3 rows and the target none.
        assertFalse(tranc.compareTableCount());
        tranc.run();
        assertTrue(tranc.compareTableCount());
    }

    @Test
    void getSqlListsUpperCasedColumnsInSourceOrder() throws Exception {
        exec(src, "create table t (id int, name varchar(10))");
        try (Connection conn = src.getConnection(); Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("select * from t")) {
            // Expected text: the table name as passed, the column names upper-cased although the
            // database stores them in lower case, and one placeholder per column in metadata
            // order.
            assertEquals("insert into T(ID,NAME) values(?,?)", new DataTranc(src, dst, "T").getSql(rs.getMetaData()));
        }
    }

    @Test
    void setClobAndSetBlobBindLobContents() throws Exception {
        exec(dst, "create table lobs (id int, c clob, b binary large object)");
        // The zero and negative bytes check that the binary value survives the round trip
        // unchanged.
        byte[] bytes = {1, 2, 3, 0, -1};
        DataTranc tranc = new DataTranc(src, dst, "lobs");
        try (Connection conn = dst.getConnection();
             PreparedStatement ps = conn.prepareStatement("insert into lobs values (1, ?, ?)")) {
            // Only the given statement is used, so no table is needed on the source.
            tranc.setClob(1, new SerialClob("clob text".toCharArray()), ps);
            tranc.setBlob(2, new SerialBlob(bytes), ps);
            ps.executeUpdate();
            try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("select c, b from lobs")) {
                rs.next();
                assertEquals("clob text", rs.getString(1));
                assertArrayEquals(bytes, rs.getBytes(2));
            }
        }
    }

    @Test
    void compareTableContentFindsNoMismatchOnEqualTables() throws Exception {
        // the target's wider scale holds the same numbers: 1.50 and 1.500 are equal
        createItems("decimal(12,3)");
        new DataTranc(src, dst, "items").run();

        CompareResult result = new DataTranc(src, dst, "items").compareTableContent(100);

        assertEquals(3, result.getTargetCount());
        assertTrue(result.isCountEqual());
        assertEquals(0, result.getMismatchCount());
        assertNull(result.getErrorMessage());
    }

    @Test
    void compareTableContentReportsChangedAndOneSidedRows() throws Exception {
        createItems("decimal(10,2)");
        // Against the source: row 1 is equal, row 2 has a different price, row 3 is missing and
        // row 4 exists only in the target, which makes three mismatching records.
        exec(dst, "insert into items values (1, 'a', 1.50, timestamp '2026-12-01 10:00:00'), (2, 'b', 2.75, null), (4, 'd', 4.00, null)");

        CompareResult result = new DataTranc(src, dst, "items").compareTableContent(100);

        assertEquals(3, result.getMismatchCount());
        List<String> rows = new ArrayList<>();
        for (CompareResult.RecordMismatch mismatch : result.getMismatchDetails()) {
            rows.add(mismatch.getPrimaryKeyValues());
            if (mismatch.getPrimaryKeyValues().equals("id=2")) {
                // Values are compared as text with their scale, so the source price reads 2.00,
                // not 2.
                assertEquals(List.of(new CompareResult.ColumnMismatch("price", "2.00", "2.75")), mismatch.getColumnMismatches());
            }
        }
        // containsAll leaves the order of the details open; one-sided records carry a label before
        // the column=value key, and rows is passed along as the failure message.
        assertTrue(rows.containsAll(List.of("id=2", "源库独有记录: id=3", "目标库独有记录: id=4")), rows.toString());
    }

    @Test
    void compareTableContentAboveMaxcheckcountComparesCountsOnly() throws Exception {
        createItems("decimal(10,2)");
        // The target has two of the three rows, and row 1 has a different name.
        exec(dst, "insert into items values (1, 'changed', 1.50, null), (2, 'b', 2.00, null)");
        DataTranc tranc = new DataTranc(src, dst, "items");

        // A limit of 2 is below the source's 3 rows, so only counts are expected to be compared:
        // the changed row 1 gives no mismatch, and the message reports 3 and 2.
        CompareResult differ = tranc.compareTableContent(2);
        assertEquals(0, differ.getMismatchCount());
        assertEquals("记录数不一致。源库：3，目标库：2", differ.getErrorMessage());

        exec(dst, "insert into items values (3, 'c', 3.25, null)");
        // Now both sides count 3, and row 1 still differs but is not reported, so above the limit
        // the content is never read.
        CompareResult equal = tranc.compareTableContent(2);
        assertEquals(0, equal.getMismatchCount());
        assertNull(equal.getErrorMessage());
    }

    @Test
    void compareTableContentNeedsASourcePrimaryKey() throws Exception {
        exec(src, "create table items (id int, name varchar(20))");
        exec(dst, "create table items (id int, name varchar(20))");
        // Neither table has a primary key, so the result should carry only this message.
        assertEquals("源表没有主键，无法进行比对", new DataTranc(src, dst, "items").compareTableContent(100).getErrorMessage());
    }

    @Test
    void compareTableContentComparesClobAndBinaryContents() throws Exception {
        String table = "create table docs (id int primary key, note clob, data varbinary(10))";
        exec(src, table, "insert into docs values (1, 'first', X'0102'), (2, 'second', X'0304')");
        exec(dst, table, "insert into docs values (1, 'first', X'0102'), (2, 'second', X'0304')");
        DataTranc tranc = new DataTranc(src, dst, "docs");

        // Equal LOB and binary values count as equal, so contents are compared, not object
        // references.
        assertEquals(0, tranc.compareTableContent(100).getMismatchCount());

        exec(dst, "update docs set note = 'changed' where id = 2");
        CompareResult result = tranc.compareTableContent(100);
        assertEquals(1, result.getMismatchCount());
        // Only the note column of row 2 is reported.
        assertEquals("note", result.getMismatchDetails().get(0).getColumnMismatches().get(0).getColumnName());
    }

    @Test
    void compareTableContentOfTwoTablesAtOnceKeepsThemApart() throws Exception {
        for (String table : List.of("a", "b")) {
            String create = "create table " + table + " (id int primary key, name varchar(20))";
            // Each name starts with its table's name, so any data mixed between the two
            // comparisons would show up as mismatches.
            String fill = "insert into " + table + " select \"X\", '" + table + "' || \"X\" from system_range(1, 2000)";
            exec(src, create, fill);
            exec(dst, create, fill);
        }
        ExecutorService pool = Executors.newFixedThreadPool(2);
        Future<CompareResult> a = pool.submit(() -> new DataTranc(src, dst, "a").compareTableContent(5000));
        // Each task has its own DataTranc; 2000 rows stay under the limit of 5000, so both compare
        // row by row at once.
        Future<CompareResult> b = pool.submit(() -> new DataTranc(src, dst, "b").compareTableContent(5000));
        for (Future<CompareResult> result : List.of(a, b)) {
            // get blocks until the task ends and rethrows its failure, which fails the test.
            assertNull(result.get().getErrorMessage());
            assertEquals(0, result.get().getMismatchCount());
        }
        pool.shutdown();
    }

    @Test
    void compareTableContentReportsRowsItCouldNotLoad() throws Exception {
        // an array value cannot go into the disk cache, so neither side loads
        String table = "create table tags (id int primary key, vals int array)";
        exec(src, table, "insert into tags values (1, array[1, 2])");
        exec(dst, table, "insert into tags values (1, array[3])");

        CompareResult result = new DataTranc(src, dst, "tags").compareTableContent(100);

        // The full message is passed as the failure text in case its prefix differs.
        assertTrue(result.getErrorMessage().startsWith("加载记录出错"), result.getErrorMessage());
    }

    @Test
    void getCacheFromManyThreadsAtOnceMakesOneCache() throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(8);
        // The pool has as many threads as the barrier has parties, so all eight tasks reach await
        // and then call getCache at the same moment.
        CyclicBarrier barrier = new CyclicBarrier(8);
        List<Future<Cache<String, Map<String, Object>>>> caches = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            caches.add(pool.submit(() -> {
                barrier.await();
                return CacheUtil.getCache("sharedAtOnce");
            }));
        }
        for (Future<Cache<String, Map<String, Object>>> cache : caches) {
            // All eight results must be the very same Cache object.
            assertSame(caches.get(0).get(), cache.get());
        }
        // The cache is reached through static methods, so it is removed before another test could
        // see it.
        CacheUtil.removeCache("sharedAtOnce");
        pool.shutdown();
    }

    @Test
    void removeCacheReturnsTheNameOnce() {
        Cache<String, Map<String, Object>> cache = CacheUtil.getCache("removeOnce");
        assertEquals("removeOnce", CacheUtil.removeCache(cache));
        // A second removal of the same cache yields null.
        assertNull(CacheUtil.removeCache(cache));
    }

    @Test
    void exepsCountsTheRowsOfAFailedBatch() throws Exception {
        // Row 1 already exists, so a later batch holding id 1 breaks the primary key.
        exec(dst, "create table items (id int primary key)", "insert into items values (1)");
        DataTranc tranc = new DataTranc(src, dst, "items");
        try (Connection conn = dst.getConnection();
             PreparedStatement ps = conn.prepareStatement("insert into items values (?)")) {
            // Auto-commit is off so that the commit or rollback is left to exeps.
            conn.setAutoCommit(false);
            Field field = DataTranc.class.getDeclaredField("ds_dstConn");
            field.setAccessible(true);
            // The private connection field is set by reflection, so exeps ends the transaction on
            // the connection that owns ps; the field name must match exactly.
            field.set(tranc, conn);

            // Ids 2 and 3 are new, so no row fails and the table holds 1 + 2 = 3 rows.
            assertEquals(0, tranc.exeps(ps, "items", batch(ps, 2, 3), null));
            assertEquals(3, query(dst, "select count(*) from items"));

            List<Object[]> failed = batch(ps, 1, 4);
            // The duplicate id 1 fails the batch, and both of its rows are counted, not only the
            // bad one; exeps also empties the list it was given.
            assertEquals(2, tranc.exeps(ps, "items", failed, null));
            assertTrue(failed.isEmpty());

            // the failed batch is rolled back, so its good row 4 is not committed with the next one
            assertEquals(0, tranc.exeps(ps, "items", batch(ps, 5), null));
            assertEquals(0, query(dst, "select count(*) from items where id = 4"));
        }
    }

    /** Named like the driver's LOB class, so run() binds it through setBlob; its stream breaks after breakAt bytes. */
    static class BLOB extends SerialBlob {
        /**
         * Number of read calls that succeed before read throws; with 0 the first read already
         * fails.
         */
        private final int breakAt;

        BLOB(byte[] bytes, int breakAt) throws SQLException {
            super(bytes);
            this.breakAt = breakAt;
        }

        @Override
        public InputStream getBinaryStream() throws SerialException {
            InputStream in = super.getBinaryStream();
            return new InputStream() {
                // Each getBinaryStream call gets a fresh counter, so every stream breaks at the
                // same place.
                private int read;

                @Override
                public int read() throws IOException {
                    // The post-increment compares the old count: with breakAt 2, reads 0 and 1
                    // pass and the third call throws before reading.
                    if (read++ >= breakAt) {
                        throw new IOException("broken off");
                    }
                    return in.read();
                }
            };
        }
    }

    /**
     * Each id adds one batched insert to ps and a matching one-element row, so the list runs
     * parallel to the statement's pending batch, as exeps expects.
     */
    private static List<Object[]> batch(PreparedStatement ps, int... ids) throws Exception {
        List<Object[]> rows = new ArrayList<>();
        for (int id : ids) {
            ps.setInt(1, id);
            ps.addBatch();
            rows.add(new Object[] {id});
        }
        return rows;
    }
}
