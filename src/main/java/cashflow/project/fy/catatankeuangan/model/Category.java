/*
 * Models a category-list reply: message, numeric status and a list of Data entries carrying id,
 * name, type and userId, the last read from the user_id key.
 */
package cashflow.project.fy.catatankeuangan.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Category {

    public String message;
    public Integer status;
    public List<Data> data;

    public static class Data {
        public int id;
        public String name;
        public String type;
        @SerializedName("user_id")
        public int userId;
        public boolean progress = false;

        public Data(boolean progress) {
            this.progress = progress;
        }
    }

}
