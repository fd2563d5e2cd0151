package com.kr4.ticketsauce.model;

import com.google.gson.annotations.SerializedName;

/**
 * Envelope of every API answer; "data" holds the payload typed by the caller.
 */
public class TSAApiResponse<T> {

    @SerializedName("success")
    private Boolean success;
    @SerializedName("code")
    private String code;
    @SerializedName("description")
    private String description;
    @SerializedName("data")
    private T data;

    public Boolean getSuccess() {
        return success;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public T getData() {
        return data;
    }
}
