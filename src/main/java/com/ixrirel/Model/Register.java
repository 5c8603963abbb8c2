/*
 * Response body of the register call, filled by Gson from the JSON keys success, message and
 * result. The result carries the access token and user id. Gson matches keys to field names, so
 * renaming a field breaks parsing of that key. A missing success key leaves it at 0.
 */
package com.ixrirel.Model;

public class Register {

    int success;
    String message;
    Results result;

    public class Results{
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

    public Results getResult() {
        return result;
    }

    public int getSuccess() {
        return success;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setResult(Results result) {
        this.result = result;
    }

    public void setSuccess(int success) {
        this.success = success;
    }
}
