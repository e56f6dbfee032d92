/*
 * Shows a list of transaction records in a RecyclerView, one row per record with category,
 * description, date and Rupiah amount, and a bare spinner for any record flagged progress. Taps
 * and long presses go to listeners with the record and its position at that moment. When the last
 * item scrolls into view, a scroll listener asks for the next page and sets the loading flag.
 * Until insertDataMore swaps the trailing spinner row for the new records and clears that flag, no
 * further page is asked for.
 */
package cashflow.project.fy.catatankeuangan.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import cashflow.project.fy.catatankeuangan.R;
import cashflow.project.fy.catatankeuangan.model.TransactionGet;
import cashflow.project.fy.catatankeuangan.utils.Tools;

import java.util.List;

public class TransacttionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The page size that DetailActivity asks for, so item count / PAGE_SIZE is the pages loaded.
     */
    private static final int PAGE_SIZE = 100;
    /**
     * A record whose progress flag is set gets VIEW_PROGRESS; every other record gets VIEW_ITEM.
     */
    private static final int VIEW_ITEM = 1, VIEW_PROGRESS = 0;

    private final Context ctx;
    /**
     * This is the caller's own list, not a copy, so setLoading and insertDataMore change it in
     * place.
     */
    private final List<TransactionGet.Page.Data> items;
    private final int layout;
    /**
     * Set when a load-more request fires and cleared only in insertDataMore; while it is set,
     * reaching the end asks for nothing.
     */
    private boolean loading = false;
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;
    private OnLoadMoreListener onLoadMoreListener;

    public TransacttionAdapter(Context ctx, List<TransactionGet.Page.Data> items, int layout) {
        this.ctx = ctx;
        this.items = items;
        this.layout = layout;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, TransactionGet.Page.Data obj, int position);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(View view, TransactionGet.Page.Data obj, int position);
    }

    public interface OnLoadMoreListener {
        void onLoadMore(int currentPage);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener onItemLongClickListener) {
        this.onItemLongClickListener = onItemLongClickListener;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    public class OriginalViewHolder extends RecyclerView.ViewHolder {
        public TextView txtCategory, txtDesc, txtDate, txtAmount;

        public OriginalViewHolder(View v) {
            super(v);
            txtCategory = v.findViewById(R.id.txtCategory);
            txtDesc = v.findViewById(R.id.txtDesc);
            txtDate = v.findViewById(R.id.txtDate);
            txtAmount = v.findViewById(R.id.txtAmount);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).progress ? VIEW_PROGRESS : VIEW_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_PROGRESS) {
            // RecyclerView.ViewHolder is abstract, so the spinner row gets an empty anonymous
            // subclass with nothing to bind.
            return new RecyclerView.ViewHolder(new ProgressBar(ctx)) {
            };
        }
        return new OriginalViewHolder(LayoutInflater.from(ctx).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Spinner rows skip binding. Item rows need a non-null category and an amount that
        // Tools.currencyFormat can parse, or binding throws.
        if (!(holder instanceof OriginalViewHolder)) return;
        final OriginalViewHolder view = (OriginalViewHolder) holder;
        final TransactionGet.Page.Data obj = items.get(position);
        view.txtCategory.setText(obj.category.name);
        view.txtDesc.setText(obj.desc);
        view.txtDate.setText(obj.date);
        view.txtAmount.setText("Rp " + Tools.currencyFormat(obj.amount));
        view.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    // getAdapterPosition is read at tap time, so the position still holds after
                    // rows were inserted or removed since binding.
                    onItemClickListener.onItemClick(v, obj, view.getAdapterPosition());
                }
            }
        });
        view.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (onItemLongClickListener != null) {
                    onItemLongClickListener.onItemLongClick(v, obj, view.getAdapterPosition());
                }
                // Returning true consumes the long press, so no ordinary click follows it.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The RecyclerView must use a StaggeredGridLayoutManager, or this cast throws
                // ClassCastException.
                StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
                int lastPos = -1;
                // There is one last visible position per span; the largest is the item furthest
                // down.
                for (int pos : layoutManager.findLastVisibleItemPositions(null)) {
                    lastPos = Math.max(lastPos, pos);
                }
                if (!loading && lastPos == getItemCount() - 1 && onLoadMoreListener != null) {
                    loading = true;
                    // The page number is the count of whole pages held: 100 records give 1, and
                    // 150 also give 1 because of integer division.
                    onLoadMoreListener.onLoadMore(getItemCount() / PAGE_SIZE);
                }
            }
        });
    }

    /**
     * Appends one progress row at the end while the next page loads.
     */
    public void setLoading() {
        items.add(new TransactionGet.Page.Data(true));
        notifyItemInserted(items.size() - 1);
    }

    public void insertDataMore(List<TransactionGet.Page.Data> data) {
        // A trailing spinner row is taken out first. Example: 100 records plus the spinner make
        // 101; the spinner at index 100 is removed, then 50 records go in at positions 100 to 149.
        int last = items.size() - 1;
        if (last >= 0 && items.get(last).progress) {
            items.remove(last);
            notifyItemRemoved(last);
        }
        int start = items.size();
        items.addAll(data);
        notifyItemRangeInserted(start, data.size());
        // An empty data list still clears the flag, so the next scroll to the end asks again.
        loading = false;
    }
}
