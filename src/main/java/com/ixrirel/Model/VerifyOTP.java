/*
 * Response body of the verifyOTP call, shaped like Register. The fields are success, message, and
 * a DataLogin result that holds the access token and user id. Gson fills each field from the JSON
 * key of the same name.
 */
package com.ixrirel.Model;

public class VerifyOTP {
    /**
     * Stays 0 when the key is absent from the response.
     */
    int success;
    String message;
    DataLogin result;

    public class DataLogin{
        String access_token;
        String user_id;

        public String getAccess_token() {
            return access_token;
        }

        public String getUser_id() {
            return user_id;
        }

        public void setAccess_token(String access_token) {
            this.access_token = access_token;
        }

        public void setUser_id(String user_id) {
            this.user_id = user_id;
        }
    }

    public String getMessage() {
        return message;
    }

    public DataLogin getResult() {
        return result;
    }

    public int getSuccess() {
        return success;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setResult(DataLogin result) {
        this.result = result;
    }

    public void setSuccess(int success) {
        this.success = success;
    }
}
