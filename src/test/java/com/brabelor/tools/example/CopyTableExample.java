/*
 * Fills a five-row source table, copies it with flag 1 on a thread of DataTranc's own, then prints
 * the count and content comparisons. Next it changes one target row by hand and compares again, so
 * the second report should list that row. Both Druid pools are closed by try-with-resources when
 * main ends.
 */
package com.brabelor.tools.example;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.sql.Timestamp;

import com.alibaba.druid.pool.DruidDataSource;
import com.brabelor.tools.DataTranc;
import com.brabelor.tools.vo.CompareResult;

/**
 * Copies a small table items from a source to a target database and compares the two sides, as a
 * caller of DataTranc would. Arguments: source and target JDBC URLs; by default two H2 in-memory
 * databases in PostgreSQL mode.
 */
public class CopyTableExample {
    /**
     * DB_CLOSE_DELAY=-1 keeps each named in-memory database alive while the pool opens and closes
     * connections.
     */
    private static final String H2 = ";MODE=PostgreSQL;DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1";

    public static void main(String[] args) throws Exception {
        // The first argument is the source URL and the second the target's; each one left out
        // falls back to H2.
        try (DruidDataSource src = dataSource(args.length > 0 ? args[0] : "jdbc:h2:mem:src" + H2);
             DruidDataSource dst = dataSource(args.length > 1 ? args[1] : "jdbc:h2:mem:dst" + H2)) {
            // createTable drops any old items table first, so repeated runs against a lasting
            // database start with the same empty schema.
            createTable(src);
            createTable(dst);
            try (Connection conn = src.getConnection();
                 PreparedStatement ps = conn.prepareStatement("insert into items values(?,?,?,?,?)")) {
                for (int i = 1; i <= 5; i++) {
                    ps.setInt(1, i);
                    ps.setString(2, "item " + i);
                    // The price is i plus one half: for i = 3 it is 3.50.
                    ps.setBigDecimal(3, new BigDecimal(i + ".50"));
                    // i stays a single digit, so the text keeps the form Timestamp.valueOf
                    // accepts.
                    ps.setTimestamp(4, Timestamp.valueOf("2026-12-0" + i + " 10:00:00"));
                    ps.setString(5, "note of item " + i);
                    ps.executeUpdate();
                }
            }

            // Flag 1 clears the target before copying.
            DataTranc copy = new DataTranc(src, dst, "items", 1);
            copy.start();
            // start runs the copy on its own thread, and join waits for it, so both comparisons
            // see the finished copy.
            copy.join();

            System.out.println("count equal: " + copy.compareTableCount());
            // The limit is far above five rows, so every row is compared column by column.
            print(copy.compareTableContent(100000));

            // Row 2 now differs in name, so the second report should list id=2 with the old and
            // new name.
            execute(dst, "update items set name = 'changed by hand' where id = 2");
            System.out.println("after a target row is changed:");
            print(copy.compareTableContent(100000));
        }
    }

    private static DruidDataSource dataSource(String url) {
        DruidDataSource ds = new DruidDataSource();
        ds.setUrl(url);
        ds.setTestWhileIdle(false);
        return ds;
    }

    private static void createTable(DruidDataSource ds) throws Exception {
        execute(ds, "drop table if exists items");
        execute(ds, "create table items (id int primary key, name varchar(100), price decimal(10,2), "
                + "created timestamp, note text)");
    }

    private static void execute(DruidDataSource ds, String sql) throws Exception {
        try (Connection conn = ds.getConnection(); Statement st = conn.createStatement()) {
            st.execute(sql);
        }
    }

    private static void print(CompareResult result) {
        System.out.println("content: source " + result.getSourceCount() + ", target " + result.getTargetCount()
                + ", count equal " + result.isCountEqual() + ", mismatches " + result.getMismatchCount()
                + (result.getErrorMessage() == null ? "" : ", error " + result.getErrorMessage()));
        for (CompareResult.RecordMismatch mismatch : result.getMismatchDetails()) {
            System.out.println("  row " + mismatch.getPrimaryKeyValues());
            for (CompareResult.ColumnMismatch column : mismatch.getColumnMismatches()) {
                System.out.println("    " + column.getColumnName() + ": " + column.getSourceValue()
                        + " -> " + column.getTargetValue());
            }
        }
    }
}
