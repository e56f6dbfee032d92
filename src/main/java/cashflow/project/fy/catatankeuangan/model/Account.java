/*
 * Models an account-list reply: message, numeric status and a list of Data entries, whose JSON key
 * user_id fills userId through Gson's @SerializedName.
 */
package cashflow.project.fy.catatankeuangan.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Account {

    public String message;
    public Integer status;
    public List<Data> data;


    public static class Data {

        public int id;
        public String name;
        @SerializedName("user_id")
        public int userId;
        public boolean progress = false;
        /**
         * Typed as Object, so Gson fills it with whatever JSON shape arrives, such as a map or a
         * list, and setAds/getAds just store and return it.
         */
        public Object ads;

        public void setAds(Object ads) {
            this.ads = ads;
        }

        public Object getAds() {
            return this.ads;
        }

        public Data(boolean progress) {
            this.progress = progress;
        }

    }


}
