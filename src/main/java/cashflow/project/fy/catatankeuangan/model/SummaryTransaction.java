/*
 * Models a summary reply: unlike the list replies, data is one Data object holding saldo,
 * pemasukan and pengeluaran, next to a String status.
 */
package cashflow.project.fy.catatankeuangan.model;

public class SummaryTransaction {

    public String message;
    public String status;

    public Data data;

    public static class Data {

        public Double saldo;

        public Double pemasukan;

        public Double pengeluaran;

        public boolean progress = false;

        public Data(boolean progress) {
            this.progress = progress;
        }
    }
}
