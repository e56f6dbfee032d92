// Stand-in for the app's REST backend, which is not to be had here: a small working server for the
// seven calls the app makes, with its state in memory while it runs. Start: mvn compile exec:java
// (port 8000, or -Dexec.args=PORT).
package backend;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StandInServer {

    static class Category {
        int id;
        String name, type;

        Category(int id, String name, String type) {
            this.id = id;
            this.name = name;
            this.type = type;
        }
    }

    static class SavingAccount {
        int id = 1, account_id = 1;
        String name = "Tabungan";
        double saldo = 0;
    }

    static class Transaction {
        int id, account_id, saving_account_id, user_id, category_id;
        String type, amount, date, desc;
        Category category;
    }

    static class Reply {
        final int code;
        final Map<String, Object> body = new LinkedHashMap<>();

        Reply(int code, String message, Object data) {
            this.code = code;
            body.put("message", message);
            body.put("status", code);
            if (data != null) body.put("data", data);
        }
    }

    private final Gson gson = new Gson();
    private final HttpServer server;
    private final Map<Integer, SavingAccount> savingAccounts = new LinkedHashMap<>();
    private final Map<Integer, Category> categories = new LinkedHashMap<>();
    private final Map<Integer, Transaction> transactions = new LinkedHashMap<>();
    private int nextTransactionId = 1;

    public StandInServer(int port) throws IOException {
        SavingAccount account = new SavingAccount();
        savingAccounts.put(account.id, account);
        String[][] names = {{"Gaji", "Pemasukan"}, {"Bonus", "Pemasukan"}, {"Makan", "Pengeluaran"},
                {"Transportasi", "Pengeluaran"}, {"Belanja", "Pengeluaran"}};
        for (String[] name : names) {
            categories.put(categories.size() + 1, new Category(categories.size() + 1, name[0], name[1]));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 8000);
        System.out.println("Stand-in backend on http://localhost:" + server.getPort() + "/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        synchronized (this) {
            String[] path = exchange.getRequestURI().getPath().replaceAll("^/|/$", "").split("/");
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            String route = exchange.getRequestMethod() + " " + path[0] + (path.length > 1 ? "/{id}" : "");
            Integer id = path.length > 1 ? toInt(path[1]) : null;
            switch (route) {
                case "GET transaction":
                    reply = getTransactions(params);
                    break;
                case "GET sum-transaction":
                    reply = getSummary(toInt(params.get("saving_account_id")));
                    break;
                case "POST transaction":
                    reply = saveTransaction(new Transaction(), params);
                    break;
                case "PUT transaction/{id}":
                    reply = transactions.containsKey(id)
                            ? saveTransaction(transactions.get(id), params) : notFound();
                    break;
                case "DELETE transaction/{id}":
                    reply = transactions.remove(id) != null ? new Reply(200, "success", null) : notFound();
                    break;
                case "PUT saving-account/{id}":
                    reply = renameSavingAccount(savingAccounts.get(id), params.get("name"));
                    break;
                case "GET category":
                    reply = getCategories(params.get("type"));
                    break;
                default:
                    reply = notFound();
            }
        }
        byte[] body = gson.toJson(reply.body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(reply.code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Reply getTransactions(Map<String, String> params) {
        List<Transaction> list = transactionsOf(toInt(params.get("saving_account_id")));
        Collections.sort(list, Comparator.comparing((Transaction t) -> t.date)
                .thenComparingInt(t -> t.id).reversed());
        int page = Math.max(1, toInt(params.getOrDefault("page", "1")));
        int limit = Math.max(1, toInt(params.getOrDefault("limit", "100")));
        int from = Math.min(list.size(), (page - 1) * limit);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("page", page);
        data.put("perPage", limit);
        data.put("lastPage", Math.max(1, (list.size() + limit - 1) / limit));
        data.put("total", String.valueOf(list.size()));
        data.put("data", list.subList(from, Math.min(list.size(), from + limit)));
        return new Reply(200, "success", data);
    }

    private Reply getSummary(int savingAccountId) {
        SavingAccount account = savingAccounts.get(savingAccountId);
        if (account == null) return notFound();
        double pemasukan = 0, pengeluaran = 0;
        for (Transaction t : transactionsOf(savingAccountId)) {
            if ("Pemasukan".equals(t.type)) pemasukan += Double.parseDouble(t.amount);
            if ("Pengeluaran".equals(t.type)) pengeluaran += Double.parseDouble(t.amount);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("pemasukan", pemasukan);
        data.put("pengeluaran", pengeluaran);
        data.put("saldo", account.saldo + pemasukan - pengeluaran);
        return new Reply(200, "success", data);
    }

    private Reply saveTransaction(Transaction t, Map<String, String> params) {
        int savingAccountId = toInt(params.get("saving_account_id"));
        Category category = categories.get(toInt(params.get("category_id")));
        if (!savingAccounts.containsKey(savingAccountId)) return new Reply(400, "unknown saving account", null);
        if (category == null) return new Reply(400, "unknown category", null);
        try {
            Double.parseDouble(params.get("amount"));
        } catch (RuntimeException e) {
            return new Reply(400, "amount is not a number", null);
        }
        if (t.id == 0) {
            t.id = nextTransactionId++;
            transactions.put(t.id, t);
        }
        t.saving_account_id = savingAccountId;
        t.account_id = toInt(params.get("account_id"));
        t.user_id = toInt(params.get("user_id"));
        t.category_id = category.id;
        t.category = category;
        t.type = params.get("type");
        t.amount = params.get("amount");
        t.desc = params.get("desc");
        t.date = params.get("date");
        return new Reply(200, "success", Collections.singletonList(t));
    }

    private Reply renameSavingAccount(SavingAccount account, String name) {
        if (account == null) return notFound();
        account.name = name;
        return new Reply(200, "success", Collections.singletonList(account));
    }

    private Reply getCategories(String type) {
        List<Category> list = new ArrayList<>();
        for (Category c : categories.values()) {
            if (c.type.equals(type)) list.add(c);
        }
        return new Reply(200, "success", list);
    }

    private List<Transaction> transactionsOf(int savingAccountId) {
        List<Transaction> list = new ArrayList<>();
        for (Transaction t : transactions.values()) {
            if (t.saving_account_id == savingAccountId) list.add(t);
        }
        return list;
    }

    private static Reply notFound() {
        return new Reply(404, "not found", null);
    }

    private static int toInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> params = new LinkedHashMap<>();
        if (form == null || form.isEmpty()) return params;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }
}
