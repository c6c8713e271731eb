package com.galmebex.dp.books.android.net.model;

/**
 * Model Class for RequestSync
 */
public class RequestSyncModel {

    private String status = "";
    private String message = "";
    private String account = "";
    private String items_id = "";
    private String type = "";
    private String datalist = "";
    private boolean isSuccess = false;

    /**
     * Class Constructor
     *
     * @param status     Http protocol status
     * @param msg        HTTP Status Text Describe
     * @param account    Request Json Result account parameter
     * @param items_id   Request Json Result items_id parameter
     * @param type       Request Json Result type parameter
     * @param datalist   Request Json Result datalist parameter
     */
    public RequestSyncModel(String status, String msg, String account, String items_id, String type, String datalist) {
        // Stores the sync fields exactly as given.
        this.status = status;
        this.message = msg;
        this.account = account;
        this.items_id = items_id;
        this.type = type;
        this.datalist= datalist;
        // Success depends only on status, never on msg or the other fields. Only the exact text
        // "200" counts, and status must not be null.
        if (status.equals("200")) {
            isSuccess = true;
        }
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public String toString() {
        return status + ": " + message;
    }

}
