/*
 * Two-value tag separating multiple-item operations from single-item operations.
 */
package app.filetransfer;

public enum  OperationType {
    OperationTypeMultiple,
    OperationTypeSingle
}
