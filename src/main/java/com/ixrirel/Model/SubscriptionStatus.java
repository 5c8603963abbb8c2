/*
 * Response body shared by the get and update subscription status calls. Gson fills success,
 * message and result from JSON keys of the same names. The result holds the plan, the payment
 * source, the renewal and active flags, and the expiry. Unlike Register and VerifyOTP, success is
 * typed as a String here, so compare it as text rather than as a number.
 */
package com.ixrirel.Model;

public class SubscriptionStatus {

    String success;
    String message;
    Results result;

    public String getMessage() {
        return message;
    }

    public Results getResult() {
        return result;
    }

    public String getSuccess() {
        return success;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setResult(Results result) {
        this.result = result;
    }

    public void setSuccess(String success) {
        this.success = success;
    }

    public class Results{

        /**
         * Kept as the raw string from the server. Any date parsing falls to the caller.
         */
        String expiration_date;
        boolean auto_renew;
        /**
         * Its getter is isIs_subscription_active. Absent keys leave this and auto_renew false.
         */
        boolean is_subscription_active;
        String payment_source;
        String subscription_plan_id;
        /**
         * Camel case, unlike its sibling fields, so the JSON key must be exactly userId.
         */
        String userId;

        public String getExpiration_date() {
            return expiration_date;
        }

        public String getPayment_source() {
            return payment_source;
        }

        public String getSubscription_plan_id() {
            return subscription_plan_id;
        }

        public String getUserId() {
            return userId;
        }

        public boolean isAuto_renew() {
            return auto_renew;
        }

        public boolean isIs_subscription_active() {
            return is_subscription_active;
        }

        public void setAuto_renew(boolean auto_renew) {
            this.auto_renew = auto_renew;
        }

        public void setExpiration_date(String expiration_date) {
            this.expiration_date = expiration_date;
        }

        public void setIs_subscription_active(boolean is_subscription_active) {
            this.is_subscription_active = is_subscription_active;
        }

        public void setPayment_source(String payment_source) {
            this.payment_source = payment_source;
        }

        public void setSubscription_plan_id(String subscription_plan_id) {
            this.subscription_plan_id = subscription_plan_id;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }
    }
}
