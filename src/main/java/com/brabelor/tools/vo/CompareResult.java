/*
 * Holds the outcome of comparing one table between a source and a target: row counts, per-row
 * mismatches with their per-column values, timing and any error. Lombok generates the accessors,
 * equals, hashCode and toString.
 */
package com.brabelor.tools.vo;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * 表比对结果
 */
@Data
public class CompareResult {
    private String tableName;
    private long sourceCount;
    private long targetCount;
    private boolean countEqual;
    /**
     * Set independently of mismatchDetails, so nothing here keeps it equal to that list's size.
     */
    private int mismatchCount;
    private List<RecordMismatch> mismatchDetails;
    private long compareTime;
    private String errorMessage;

    /**
     * The mismatch list starts empty, never null, so callers can add to it at once.
     */
    public CompareResult(String tableName) {
        this.tableName = tableName;
        this.mismatchDetails = new ArrayList<>();
    }

    /**
     * 记录不匹配明细
     */
    @Data
    public static class RecordMismatch {
        private int rowNum;
        private String primaryKeyValues;
        private List<ColumnMismatch> columnMismatches;

        /**
         * Column mismatches start as an empty list for appending.
         */
        public RecordMismatch(int rowNum) {
            this.rowNum = rowNum;
            this.columnMismatches = new ArrayList<>();
        }
    }

    /**
     * 字段不匹配明细
     */
    @Data
    public static class ColumnMismatch {
        private String columnName;
        private String sourceValue;
        private String targetValue;

        public ColumnMismatch(String columnName, String sourceValue, String targetValue) {
            this.columnName = columnName;
            this.sourceValue = sourceValue;
            this.targetValue = targetValue;
        }
    }
}
