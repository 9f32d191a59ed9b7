/*
 * Shows the items in EmojiLoader.emojis as a three-column grid under a toolbar coloured from the
 * launching intent. onCreate builds the list and starts a load only when the static loading flag
 * is clear. The load listener refreshes the adapter on the UI thread and clears the flag once
 * loading ends. Tapping a cell opens its item, and the home button finishes with a slide
 * transition.
 */
package com.velbetro.sayhi.animations;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.animation.EmojiLoader;
import app.animation.PromoItem;
import common.task.load.listener.ResultListener;

import com.sayhi.plugin.rabbit.R;

public class ExploreActivity extends AppCompatActivity {

	/**
	 * Being static, the flag is shared by every instance, so a second onCreate during a load does
	 * not start another load.
	 */
	private static boolean loading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_explore);

		final Toolbar toolbar = findViewById(R.id.toolbar);
		// Without the extra, the colour is 0, which is fully transparent.
		toolbar.setBackgroundColor(getIntent().getIntExtra("chrl.dt", 0));
		getDelegate().setSupportActionBar(toolbar);// set action bar
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		toolbar.setTitle(toolbar.getContext().getText(R.string.more));

		recyclerView = findViewById(android.R.id.list);
		// Three columns; onCreateViewHolder sizes thumbnails for one third of the display width.
		final GridLayoutManager manager = new GridLayoutManager(this, 3);
		adapter = new ExploreAdapter(this);
		recyclerView.setLayoutManager(manager);
		// The grid dividers are added only on API 21 and above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			final DividerItemDecoration divider = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
			divider.setDrawable(ContextCompat.getDrawable(this, R.drawable.divider_custom));
			final DividerItemDecoration dh = new DividerItemDecoration(this, DividerItemDecoration.HORIZONTAL);
			dh.setDrawable(ContextCompat.getDrawable(this, R.drawable.divider_custom));
			recyclerView.addItemDecoration(dh);
			recyclerView.addItemDecoration(divider);
		}
		recyclerView.setAdapter(adapter);

		if (!loading) {
			loading = true;
			EmojiLoader.loadEmojis(this, loadListener, false, false);
		}
	}

	/**
	 * Posts its work to the UI thread because RecyclerView adapter notifications must happen
	 * there. adapter is read inside it, and onCreate assigns adapter before the load starts.
	 */
	private final ResultListener loadListener = new ResultListener() {

		@Override
		public void onResult(int ret, Object object) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try {
						adapter.notifyDataSetChanged();
						// A non-null result or a failure clears the flag, so after a failure the
						// next onCreate loads again; a null success keeps it set.
						if (object != null || ret != 0) {
							loading = false;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	};

	RecyclerView recyclerView;

	ExploreAdapter adapter;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();
		if (id == android.R.id.home) {
			AnimHelper.finishWithTransition(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Reads the shared EmojiLoader.emojis list directly, so the count and items change as that
	 * list changes but are redrawn only after notifyDataSetChanged.
	 */
	private static class ExploreAdapter extends RecyclerView.Adapter {

		private final LayoutInflater inflater;
		private final ExploreActivity activity;

		ExploreAdapter(ExploreActivity context) {
			activity = context;
			inflater = context.getLayoutInflater();
		}

		@Override
		public int getItemCount() {
			return EmojiLoader.emojis.size();
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			final View view = inflater.inflate(R.layout.sub_plugin_item, parent, false);
			final ExploreViewHolder holder = new ExploreViewHolder(view);

			// Only the thumbnail height is set. Example: a 1080-pixel display gives w = 360, and
			// 360 / 3 * 2 = 240, because the integer division runs first.
			final int w = AppUtil.getDisplayWidth(activity) / 3;
			final ViewGroup.LayoutParams lp = holder.thumbnail.getLayoutParams();
			lp.height = w / 3 * 2;
			view.setOnClickListener(v -> {
				final int pos = holder.getAdapterPosition();
				// NO_POSITION means the holder no longer has an adapter position, for example while
				// it is being removed, so the click is ignored.
				if (pos == RecyclerView.NO_POSITION) {
					return;
				}
				final PromoItem item = EmojiLoader.emojis.get(pos);
				item.open(activity);
			});
			return holder;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
			final ExploreViewHolder holder = (ExploreViewHolder) viewHolder;
			final PromoItem item = EmojiLoader.emojis.get(position);
			item.loadIcon(activity, holder.thumbnail);
			holder.label.setText(item.getName());
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	}

	private static class ExploreViewHolder extends RecyclerView.ViewHolder {

		public final TextView label;
		public final ImageView thumbnail;

		public ExploreViewHolder(View itemView) {
			super(itemView);
			// Requires the item root to be a ViewGroup whose first child is the ImageView; the
			// label is looked up by android.R.id.text1.
			thumbnail = (ImageView) ((ViewGroup) itemView).getChildAt(0);
			label = itemView.findViewById(android.R.id.text1);
		}
	}
}
