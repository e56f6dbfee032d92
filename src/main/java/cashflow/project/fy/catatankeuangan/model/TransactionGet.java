/*
 * Models the paged transaction listing returned by getTransaction: data is a Page whose own data
 * list holds rows shaped like Transaction.Data, next to the page counters.
 */
package cashflow.project.fy.catatankeuangan.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TransactionGet {

    public String message;
    public Integer status;
    public Page data;

    public static class Page {

        public Integer page;
        public Integer perPage;
        public Integer lastPage;
        /**
         * total is a String while the other counters are Integer.
         */
        public String total;

        public List<Data> data;

        public static class Data {

            public int id;

            public String type;

            public String amount;

            public String date;

            public String desc;

            public String name;

            @SerializedName("account_id")
            public int accountID;

            @SerializedName("saving_account_id")
            public int savingAccountId;

            @SerializedName("user_id")
            public int userId;

            @SerializedName("category_id")
            public int categoryId;

            public Category.Data category;

            public boolean progress = false;

            public Data(boolean progress) {
                this.progress = progress;
            }

        }
    }
}
