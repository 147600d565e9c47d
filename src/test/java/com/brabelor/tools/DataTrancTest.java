package com.brabelor.tools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.UUID;

import javax.sql.DataSource;
import javax.sql.rowset.serial.SerialBlob;
import javax.sql.rowset.serial.SerialClob;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.Test;


class DataTrancTest {
    private final DataSource src = h2();
    private final DataSource dst = h2();

    private static DataSource h2() {
        JdbcDataSource ds = new JdbcDataSource();
        ds.setURL("jdbc:h2:mem:" + UUID.randomUUID() + ";MODE=PostgreSQL;DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1");
        return ds;
    }

    private static void exec(DataSource ds, String... sqls) throws Exception {
        try (Connection conn = ds.getConnection(); Statement st = conn.createStatement()) {
            for (String sql : sqls) {
                st.execute(sql);
            }
        }
    }

    private static long query(DataSource ds, String sql) throws Exception {
        try (Connection conn = ds.getConnection(); Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            rs.next();
            return rs.getLong(1);
        }
    }

    private void createItems(String targetPrice) throws Exception {
        exec(src, "create table items (id int primary key, name varchar(20), price decimal(10,2), created timestamp)",
                "insert into items values (1, 'a', 1.50, timestamp '2026-12-01 10:00:00'), (2, 'b', 2.00, null), (3, 'c', 3.25, null)");
        exec(dst, "create table items (id int primary key, name varchar(20), price " + targetPrice + ", created timestamp)");
    }

    @Test
    void copyWithTruncFlagOneReplacesTargetAcrossBatches() throws Exception {
        exec(src, "create table items (id int primary key, name varchar(20))",
                "insert into items select \"X\", 'n' || \"X\" from system_range(1, 5001)");
        exec(dst, "create table items (id int primary key, name varchar(20))", "insert into items values (0, 'old')");

        new DataTranc(src, dst, "items", 1).run();

        assertEquals(5001, query(dst, "select count(*) from items"));
        assertEquals(0, query(dst, "select count(*) from items where id = 0"));
        assertEquals(query(src, "select sum(id) from items"), query(dst, "select sum(id) from items"));
        assertEquals(1, query(dst, "select count(*) from items where id = 5001 and name = 'n5001'"));
    }

    @Test
    void copyWithoutTruncFlagKeepsTargetRows() throws Exception {
        createItems("decimal(10,2)");
        exec(dst, "insert into items values (9, 'old', 9.00, null)");

        new DataTranc(src, dst, "items").run();

        assertEquals(4, query(dst, "select count(*) from items"));
        assertEquals(1, query(dst, "select count(*) from items where id = 9"));
    }

    @Test
    void compareTableCountTellsEqualFromUnequal() throws Exception {
        createItems("decimal(10,2)");
        DataTranc tranc = new DataTranc(src, dst, "items");
        assertFalse(tranc.compareTableCount());
        tranc.run();
        assertTrue(tranc.compareTableCount());
    }

    @Test
    void getSqlListsUpperCasedColumnsInSourceOrder() throws Exception {
        exec(src, "create table t (id int, name varchar(10))");
        try (Connection conn = src.getConnection(); Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("select * from t")) {
            assertEquals("insert into T(ID,NAME) values(?,?)", new DataTranc(src, dst, "T").getSql(rs.getMetaData()));
        }
    }

    @Test
    void setClobAndSetBlobBindLobContents() throws Exception {
        exec(dst, "create table lobs (id int, c clob, b binary large object)");
        byte[] bytes = {1, 2, 3, 0, -1};
        DataTranc tranc = new DataTranc(src, dst, "lobs");
        try (Connection conn = dst.getConnection();
             PreparedStatement ps = conn.prepareStatement("insert into lobs values (1, ?, ?)")) {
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
}
