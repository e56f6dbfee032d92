/*
 * Models a saving-account reply whose status is a String, unlike Account's Integer, and whose Data
 * entries hold saldo, pemasukan and pengeluaran as Double, with account_id read into accountId.
 */
package cashflow.project.fy.catatankeuangan.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SavingAccount {

    public String message;
    public String status;
    public List<Data> data;

    public static class Data {

        public int id;
        public String name;
        public Double saldo;

        @SerializedName("account_id")
        public int accountId;

        public Double pemasukan = 0.0;

        public Double pengeluaran = 0.0;

        public boolean progress = false;

        /**
         * Sets only progress; pemasukan and pengeluaran still start at 0.0 from their initializers
         * while saldo stays null.
         */
        public Data(boolean progress) {
            this.progress = progress;
        }

    }


}
