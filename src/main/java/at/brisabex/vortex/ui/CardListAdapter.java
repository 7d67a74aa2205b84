/*
 * Abstract list adapter that draws each MultiColumnListContent row as a header, a progress
 * spinner, or a row of stream, game or channel cards. It reuses recycled row views through holder
 * objects stored as view tags. getView picks a builder by the row's type number. When the last row
 * is drawn and a subclass's startLoadAdditional returns true, it appends a progress row and sets
 * mLoadingAdditional, which blocks further requests until the next notifyDataSetChanged. Card taps
 * and overflow menu choices become events posted on the bus from CommunicationUtils; subclasses
 * set cards per row and whether more data can load.
 */
package at.brisabex.vortex.ui;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import at.brisabex.vortex.R;
import at.brisabex.vortex.events.FollowChannelEvent;
import at.brisabex.vortex.events.ShowChannelEvent;
import at.brisabex.vortex.events.ShowGameChannelsEvent;
import at.brisabex.vortex.events.UnfollowChannelEvent;
import at.brisabex.vortex.model.Channel;
import at.brisabex.vortex.model.GameSummary;
import at.brisabex.vortex.model.Stream;
import at.brisabex.vortex.utils.CommunicationUtils;
import at.brisabex.vortex.utils.CompatibleArrayAdapter;
import at.brisabex.vortex.widgets.AspectRatioImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.List;

public abstract class CardListAdapter extends CompatibleArrayAdapter<MultiColumnListContent> {

	private static final int LOAD_ADDITIONAL_THRESHOLD = 1;

	private Context mContext;
	private Resources mResources;
	private LayoutInflater mInflater;
	/**
	 * Read from an integer resource; values 1, 2 and 3 pick the small, medium or large stream
	 * preview URL through the PREVIEW_SIZE constants below.
	 */
	private int mStreamPreviewSize;
	/**
	 * True from the moment a progress row is appended until the next notifyDataSetChanged, so
	 * reaching the end again does not start a second load meanwhile.
	 */
	private boolean mLoadingAdditional;
	
	private static final int PREVIEW_SIZE_SMALL = 1;
	private static final int PREVIEW_SIZE_MEDIUM = 2;
	private static final int PREVIEW_SIZE_LARGE = 3;
	
	/**
	 * Used as popup item ids; the order values 1, 2 and 3 passed with them keep Watch above Follow
	 * or Unfollow.
	 */
	private static final int MENU_ID_WATCH = 1;
	private static final int MENU_ID_FOLLOW = 2;
	private static final int MENU_ID_UNFOLLOW = 3;
	
	/**
	 * The three list types differ only in class so the instanceof test on a recycled row's tag
	 * tells which card layout that row holds; a game row's holder list is never reused for a
	 * stream row.
	 */
	class StreamCardViewHolderList extends ArrayList<CardViewHolder> {
		private static final long serialVersionUID = 1L;
	}
	
	class GameCardViewHolderList extends ArrayList<CardViewHolder> {
		private static final long serialVersionUID = 1L;
	}
	
	class ChannelCardViewHolderList extends ArrayList<CardViewHolder> {
		private static final long serialVersionUID = 1L;
	}
	
	public CardListAdapter(Context context) {
		// Passes 0 as the layout resource; every row is inflated by getView in this class.
		super(context, 0);

		mContext = context;
		mResources = mContext.getResources();
		mInflater = LayoutInflater.from(mContext);
		mStreamPreviewSize = mResources.getInteger(R.integer.stream_preview_size);
	}
	
	@Override
	public void notifyDataSetChanged() {
		// Clearing the flag lets the next bind of the last row ask for more data after the list
		// has changed.
		mLoadingAdditional = false;
		super.notifyDataSetChanged();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MultiColumnListContent lc = getItem(position);
		// Stays null for a type number outside 1 to 5.
		View v = null;
		
		// content types: 1 header, 2 streams, 3 games, 4 progress, 5 channels
		switch (lc.getType()) {
		case 1:
			v = getHeaderView(lc, convertView, parent);
			break;
			
		case 2:
			v = getStreamView(lc, convertView, parent);
			break;
			
		case 3:
			v = getGameView(lc, convertView, parent);
			break;
			
		case 4:
			v = getProgressView(lc, convertView, parent);
			break;
		case 5:
			v = getChannelView(lc, convertView, parent);
			break;
		}

		// position + 1 >= getCount() holds only for the last row, e.g. 10 rows and position 9
		// gives 10 >= 10; startLoadAdditional comes last so the subclass is only asked at the end
		// and while no load is pending.
		if (!mLoadingAdditional && position + 1 >= getCount() && startLoadAdditional()) {
			// Type 4 with null content is the progress row that getProgressView draws and
			// removeProgressItem looks for.
			add(new MultiColumnListContent(4, null));
			notifyDataSetChanged();
			// Set after notifyDataSetChanged because that override clears the flag; in the other
			// order the flag would end false and binding the new progress row would request
			// another load.
			mLoadingAdditional = true;
		}

		return v;
	}
	
	/**
	 * Does nothing on an empty adapter or when the last row is not a progress row; its
	 * notifyDataSetChanged call also clears mLoadingAdditional.
	 */
	public void removeProgressItem() {
		if (getCount() > 0) {
			MultiColumnListContent last = getItem(getCount() - 1);
			if (last.getType() == 4) {
				remove(last);
				notifyDataSetChanged();
			}
		}
	}
	
	private View getHeaderView(MultiColumnListContent lc, View convertView, ViewGroup parent) {
		View v;
		HeaderViewHolder holder;
		
		// A recycled view is reused only if its tag is a HeaderViewHolder; any other row type gets
		// a freshly inflated header.
		if (convertView == null || convertView.getTag() == null || !(convertView.getTag() instanceof HeaderViewHolder)) {
			v = mInflater.inflate(R.layout.list_item_header, parent, false);
			holder = new HeaderViewHolder();
			v.setTag(holder);
			holder.setTitleTextView((TextView) v.findViewById(R.id.title));
			holder.setActionTextView((TextView) v.findViewById(R.id.action));
		}
		else {
			v = convertView;
			holder = (HeaderViewHolder)v.getTag();
		}
		
		holder.getTitleTextView().setText(lc.getName());
		holder.getActionTextView().setText(lc.getAction());

		// An empty or null action hides the action view with GONE so it takes no space.
		if (TextUtils.isEmpty(lc.getAction())) {
			holder.getActionTextView().setVisibility(View.GONE);
		}
		else {
			holder.getActionTextView().setVisibility(View.VISIBLE);
		}

		return v;
	}
	
	/**
	 * Cards are appended to the row on demand, one per column. The holder list remembers the cards
	 * already inflated, so a recycled row only inflates the columns it lacks.
	 */
	private View getStreamView(MultiColumnListContent lc, View convertView, ViewGroup parent) {
		View v;
		StreamCardViewHolderList holder;
		
		if (convertView == null || convertView.getTag() == null || !(convertView.getTag() instanceof StreamCardViewHolderList)) {
			v = mInflater.inflate(R.layout.list_item_streams, parent, false);
			holder = new StreamCardViewHolderList();
			v.setTag(holder);
		}
		else {
			v = convertView;
			holder = (StreamCardViewHolderList) v.getTag();
		}
		
		ViewGroup vg = (ViewGroup)v;
		@SuppressWarnings("unchecked")
		List<Stream> streamList = (List<Stream>) lc.getContent();
		
		for (int i = 0; i < getStreamListColumns(); i++) {
			CardViewHolder cardHolder;
			
			// Index i in the holder list matches column i, since cards are added in column order.
			if (holder.size() > i) {
				cardHolder = holder.get(i);
			}
			else {
				// With attachToRoot true the card becomes the last child of the row, which is why
				// the next line fetches the child at count minus one.
				mInflater.inflate(R.layout.card_stream, vg, true);
				View card = vg.getChildAt(vg.getChildCount() - 1);
				
				cardHolder = new CardViewHolder();
				holder.add(cardHolder);
				
				ViewGroup container = (ViewGroup) card.findViewById(R.id.card_container);
				
				container.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Listeners are attached once when the card is created; reading the tag at
						// click time yields whatever item was bound most recently.
						onCardClicked(v.getTag());
					}
				});
				
				final ImageView moreOverflow = (ImageView) card.findViewById(R.id.more_overflow);
				if (moreOverflow != null) {
					moreOverflow.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The overflow tag is set during binding, so a card that was never
							// bound to a stream shows no menu.
							final Stream s = (Stream) v.getTag();
							
							if (s != null) {
								PopupMenu popup = new PopupMenu(mContext, v);
								popup.getMenu().add(0, MENU_ID_WATCH, 1, R.string.watch_stream);
								// The menu offers Unfollow for a followed channel and Follow
								// otherwise, never both.
								if (s.getChannel().isFollowed()) {
									popup.getMenu().add(0, MENU_ID_UNFOLLOW, 3, R.string.stop_following_channel);
								}
								else {
									popup.getMenu().add(0, MENU_ID_FOLLOW, 2, R.string.follow_channel);
								}
								
								popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				                    public boolean onMenuItemClick(MenuItem item) {
				                        switch (item.getItemId()) {
				                        case MENU_ID_FOLLOW:
				                        	CommunicationUtils.getBus().post(new FollowChannelEvent(s.getChannel()));
				                        	break;

				                        case MENU_ID_UNFOLLOW:
				                        	CommunicationUtils.getBus().post(new UnfollowChannelEvent(s.getChannel()));
				                        	break;
				                        	
				                        case MENU_ID_WATCH:
				                        	onCardClicked(s);
				                        	break;
				                        	
				                        default:
				                        	return false;
				                        }
				                        
				                        return true;
				                    }
				                });
				
								popup.show();
							}
						}
					});
				}
				
				cardHolder.setCardContainer(container);
				cardHolder.setImageView((AspectRatioImageView) card.findViewById(R.id.image_view));
				cardHolder.setTextView((TextView) card.findViewById(R.id.text));
				cardHolder.setSubTextView((TextView) card.findViewById(R.id.sub_text));
				cardHolder.setMoreOverflow(moreOverflow);
				cardHolder.setCheckmark((ImageView) card.findViewById(R.id.checkmark));
			}
			
			// Columns with no item become INVISIBLE rather than GONE, so they still take up their
			// space in a short final row.
			if (streamList != null && streamList.size() > i) {
				Stream s = streamList.get(i);
				// The previous tag is read before being replaced so it can decide below whether
				// the image must reload.
				Stream tagStream = (Stream) cardHolder.getCardContainer().getTag();

				cardHolder.getCardContainer().setVisibility(View.VISIBLE);
				cardHolder.getCardContainer().setTag(s);

				// The preview is reloaded for a new card, for a stream with a different id, or
				// when getResourceID() returns nonzero; rebinding the same stream otherwise leaves
				// the image as it is.
				if (tagStream == null || tagStream.getId() != s.getId() || cardHolder.getImageView().getResourceID() != 0) {
					String previewUrl = null;

					switch (mStreamPreviewSize) {
					case PREVIEW_SIZE_SMALL:
						previewUrl = s.getPreview().getSmall();
						break;
						
					case PREVIEW_SIZE_MEDIUM:
						previewUrl = s.getPreview().getMedium();
						break;
						
					case PREVIEW_SIZE_LARGE:
						previewUrl = s.getPreview().getLarge();
						break;
					}
					
					RequestCreator builder = Picasso.with(mContext)
					.load(previewUrl)
					.placeholder(R.drawable.empty_tile);
					
					// Height is only positive once the card has been laid out; then the image is
					// resized to the view's current size and centred, otherwise it loads at its
					// own size.
					if (cardHolder.getImageView().getHeight() > 0) {
						cardHolder.getImageView().setScaleType(ImageView.ScaleType.CENTER);
						builder = builder.resize(cardHolder.getImageView().getWidth(), cardHolder.getImageView().getHeight());
					}
					
					builder.into(cardHolder.getImageView());
				}

				cardHolder.getTextView().setText(s.getChannel().getSummaryText());
				// %,d inserts grouping separators for the locale, e.g. 12345 becomes "12,345"
				// followed by the viewers string.
				cardHolder.getSubTextView().setText(String.format("%,d %s", s.getViewers(), mResources.getString(R.string.viewers)));
				if (cardHolder.getMoreOverflow() != null) {
					cardHolder.getMoreOverflow().setTag(s);
				}
				// The checkmark shows only for a followed channel and is hidden with GONE
				// otherwise.
				cardHolder.getCheckmark().setVisibility(s.getChannel().isFollowed() ? View.VISIBLE : View.GONE);
			}
			else {
				cardHolder.getCardContainer().setVisibility(View.INVISIBLE);
			}
		}

		return v;
	}
	
	/**
	 * Same reuse and column scheme as stream rows, but game cards have no overflow menu or
	 * checkmark, and sameness is judged by the id of the wrapped game.
	 */
	private View getGameView(MultiColumnListContent lc, View convertView, ViewGroup parent) {
		View v;
		GameCardViewHolderList holder;

		if (convertView == null || convertView.getTag() == null || !(convertView.getTag() instanceof GameCardViewHolderList)) {
			v = mInflater.inflate(R.layout.list_item_games, parent, false);
			holder = new GameCardViewHolderList();
			v.setTag(holder);
		}
		else {
			v = convertView;
			holder = (GameCardViewHolderList) v.getTag();
		}

		ViewGroup vg = (ViewGroup)v;
		@SuppressWarnings("unchecked")
		List<GameSummary> gameList = (List<GameSummary>) lc.getContent();

		for (int i = 0; i < getGameListColumns(); i++) {
			CardViewHolder cardHolder;

			if (holder.size() > i) {
				cardHolder = holder.get(i);
			}
			else {
				mInflater.inflate(R.layout.card_game, vg, true);
				View card = vg.getChildAt(vg.getChildCount() - 1);

				cardHolder = new CardViewHolder();
				holder.add(cardHolder);

				ViewGroup container = (ViewGroup) card.findViewById(R.id.card_container);

				container.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onCardClicked(v.getTag());
					}
				});

				cardHolder.setCardContainer(container);
				cardHolder.setImageView((AspectRatioImageView) card.findViewById(R.id.image_view));
				cardHolder.setTextView((TextView) card.findViewById(R.id.text));
				cardHolder.setSubTextView((TextView) card.findViewById(R.id.sub_text));
			}

			// As with streams, empty columns turn INVISIBLE so the row keeps its layout.
			if (gameList != null && gameList.size() > i) {
				GameSummary g = gameList.get(i);
				GameSummary tagGame = (GameSummary) cardHolder.getCardContainer().getTag();

				cardHolder.getCardContainer().setVisibility(View.VISIBLE);
				cardHolder.getCardContainer().setTag(g);

				// Reloads box art for a new card, a different game id, or a nonzero
				// getResourceID().
				if (tagGame == null || g.getGame().getId() !=  tagGame.getGame().getId() || cardHolder.getImageView().getResourceID() != 0) {
					RequestCreator builder = Picasso.with(mContext)
					.load(g.getGame().getBox().getLarge())
					.placeholder(R.drawable.empty_tile);

					if (cardHolder.getImageView().getHeight() > 0) {
						cardHolder.getImageView().setScaleType(ImageView.ScaleType.CENTER);
						builder = builder.resize(cardHolder.getImageView().getWidth(), cardHolder.getImageView().getHeight());
					}

					builder.into(cardHolder.getImageView());
				}

				cardHolder.getTextView().setText(g.getGame().getName());
				cardHolder.getSubTextView().setText(String.format("%,d %s", g.getViewers(), mResources.getString(R.string.viewers)));
			}
			else {
				cardHolder.getCardContainer().setVisibility(View.INVISIBLE);
			}
		}

		return v;	
	}
	
	/**
	 * Same reuse and column scheme as stream rows; channel cards show the logo and display name
	 * and have no sub text.
	 */
	private View getChannelView(MultiColumnListContent lc, View convertView, ViewGroup parent) {
		View v;
		ChannelCardViewHolderList holder;
		
		if (convertView == null || convertView.getTag() == null || !(convertView.getTag() instanceof ChannelCardViewHolderList)) {
			v = mInflater.inflate(R.layout.list_item_channels, parent, false);
			holder = new ChannelCardViewHolderList();
			v.setTag(holder);
		}
		else {
			v = convertView;
			holder = (ChannelCardViewHolderList) v.getTag();
		}
		
		ViewGroup vg = (ViewGroup)v;
		@SuppressWarnings("unchecked")
		List<Channel> channelList = (List<Channel>) lc.getContent();
		
		for (int i = 0; i < getChannelListColumns(); i++) {
			CardViewHolder cardHolder;
			
			if (holder.size() > i) {
				cardHolder = holder.get(i);
			}
			else {
				mInflater.inflate(R.layout.card_channel, vg, true);
				View card = vg.getChildAt(vg.getChildCount() - 1);
				
				cardHolder = new CardViewHolder();
				holder.add(cardHolder);
				
				ViewGroup container = (ViewGroup) card.findViewById(R.id.card_container);
				
				container.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onCardClicked(v.getTag());
					}
				});
				
				final ImageView moreOverflow = (ImageView) card.findViewById(R.id.more_overflow);
				if (moreOverflow != null) {
					moreOverflow.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							final Channel c = (Channel) v.getTag();
							
							if (c != null) {
								PopupMenu popup = new PopupMenu(mContext, v);
								popup.getMenu().add(0, MENU_ID_WATCH, 1, R.string.watch_stream);
								if (c.isFollowed()) {
									popup.getMenu().add(0, MENU_ID_UNFOLLOW, 3, R.string.stop_following_channel);
								}
								else {
									popup.getMenu().add(0, MENU_ID_FOLLOW, 2, R.string.follow_channel);
								}
								
								popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				                    public boolean onMenuItemClick(MenuItem item) {
				                        switch (item.getItemId()) {
				                        case MENU_ID_FOLLOW:
				                        	CommunicationUtils.getBus().post(new FollowChannelEvent(c));
				                        	break;

				                        case MENU_ID_UNFOLLOW:
				                        	CommunicationUtils.getBus().post(new UnfollowChannelEvent(c));
				                        	break;
				                        	
				                        case MENU_ID_WATCH:
				                        	onCardClicked(c);
				                        	break;
				                        	
				                        default:
				                        	return false;
				                        }
				                        
				                        return true;
				                    }
				                });
				
								popup.show();
							}
						}
					});
				}
				
				cardHolder.setCardContainer(container);
				cardHolder.setImageView((AspectRatioImageView) card.findViewById(R.id.image_view));
				cardHolder.setTextView((TextView) card.findViewById(R.id.text));
				cardHolder.setMoreOverflow(moreOverflow);
				cardHolder.setCheckmark((ImageView) card.findViewById(R.id.checkmark));
			}
			
			if (channelList != null && channelList.size() > i) {
				Channel c = channelList.get(i);
				Channel tagChannel = (Channel) cardHolder.getCardContainer().getTag();

				cardHolder.getCardContainer().setVisibility(View.VISIBLE);
				cardHolder.getCardContainer().setTag(c);

				// Reloads the logo for a new card, a different channel id, or a nonzero
				// getResourceID().
				if (tagChannel == null || tagChannel.getId() != c.getId() || cardHolder.getImageView().getResourceID() != 0) {
					String previewUrl = c.getLogo();
					
					RequestCreator builder = Picasso.with(mContext)
					.load(previewUrl)
					.placeholder(R.drawable.empty_tile);
					
					if (cardHolder.getImageView().getHeight() > 0) {
						cardHolder.getImageView().setScaleType(ImageView.ScaleType.CENTER);
						builder = builder.resize(cardHolder.getImageView().getWidth(), cardHolder.getImageView().getHeight());
					}
					
					builder.into(cardHolder.getImageView());
				}

				cardHolder.getTextView().setText(c.getDisplayName());
				// Tagging the overflow with the channel lets its popup build Follow or Unfollow
				// for the right channel.
				if (cardHolder.getMoreOverflow() != null) {
					cardHolder.getMoreOverflow().setTag(c);
				}
				cardHolder.getCheckmark().setVisibility(c.isFollowed() ? View.VISIBLE : View.GONE);
			}
			else {
				cardHolder.getCardContainer().setVisibility(View.INVISIBLE);
			}
		}

		return v;
	}
	
	private View getProgressView(MultiColumnListContent lc, View convertView, ViewGroup parent) {
		// Inflates a new view every time, never reusing convertView.
		View v = mInflater.inflate(R.layout.list_item_progress, parent, false);
		return v;
	}

	@Override
	public boolean isEnabled(int position) {
		MultiColumnListContent lc = getItem(position);
		// Only header rows (type 1) are enabled; card rows handle taps through their own click
		// listeners.
		return lc != null && lc.getType() == 1;
	}
	
	/**
	 * Only Stream, Channel and GameSummary tags post an event. Null and any other tag are ignored.
	 */
	public void onCardClicked(Object tag) {
		if (tag != null) {
			if (tag instanceof Stream) {
				Stream s = (Stream) tag;
				CommunicationUtils.getBus().post(new ShowChannelEvent(s));
			}
			else if (tag instanceof Channel) {
				// A tapped channel is wrapped in a new Stream so it produces the same
				// ShowChannelEvent as a stream tap.
				CommunicationUtils.getBus().post(new ShowChannelEvent(new Stream((Channel) tag)));
			}
			else if (tag instanceof GameSummary) {
				GameSummary gs = (GameSummary) tag;
				CommunicationUtils.getBus().post(new ShowGameChannelsEvent(gs.getGame()));
			}
		}
	}
	
	/**
	 * Each column count sets how many cards its row builder creates and fills per row; the default
	 * is one.
	 */
	public int getChannelListColumns() {
		return 1;
	}
	
	public int getStreamListColumns() {
		return 1;
	}

	public int getGameListColumns() {
		return 1;
	}
	
	public boolean startLoadAdditional() {
		// The base adapter never appends a progress row, since this default always returns false.
		return false;
	}
}
