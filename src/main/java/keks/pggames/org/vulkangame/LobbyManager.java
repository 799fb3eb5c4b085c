package keks.pggames.org.vulkangame;

import android.app.Activity;
import android.content.res.TypedArray;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class LobbyManager implements View.OnClickListener {

	static private final String TAG = LobbyManager.class.getSimpleName();
	
	List<GameEntry> m_Games = new ArrayList<GameEntry>();
	
	public LobbyManager(TableLayout _Table) {
		
		if(!loadGamesData()) {
			return;
		}
		
		LayoutInflater ltInflater = ((Activity)Globals.context).getLayoutInflater();
		
		int i;
		for(i=0; i<_Table.getChildCount(); ++i) {
			((TableRow) _Table.getChildAt(i)).removeAllViews();
		}

		int row = 0;
		for(i=0; i<m_Games.size(); ++i) {
			View rowView = _Table.getChildAt(row);
			
			if(rowView instanceof TableRow) {
				TableRow tableRowView = (TableRow) rowView;
				
				View gameView = ltInflater.inflate(R.layout.game_item, null);
				GameEntry game = m_Games.get(i);
				game.Layout = gameView;

				gameView.setOnClickListener(this);
				tableRowView.addView(gameView);
			
				updateGameState(game);
			}

			row = (row + 1) % 2;
		}
	}
	
	private boolean loadGamesData() {
		boolean result = true;
		InputStream xmlStream = null;
		try{              	
   		 	XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();

            xmlStream = Globals.context.getAssets().open("games.xml");
            parser.setInput(new InputStreamReader(xmlStream));

            int nextID = 0;
            while(parser.next() != XmlPullParser.END_DOCUMENT) {//while there is something
            	if(parser.getEventType() == XmlPullParser.START_TAG &&  // if xml tag begin
            			parser.getName().equals("game")) {// and tag is our tag
            	 
            		String name = parser.getAttributeValue(0);
            		int price = Integer.parseInt(parser.getAttributeValue(1));
            		String url = parser.getAttributeValue(2);

					GameEntry entry = new GameEntry(nextID, name, price, url);
					entry.IsLocked = Globals.user.isGameLocked(nextID) && price > 0; // free games are never locked
					m_Games.add(entry);
					++nextID;
            	}
        	}
         }catch(FileNotFoundException e){
        	 e.printStackTrace();
        	 result = false;
         } catch (XmlPullParserException e) {
			e.printStackTrace();
			result = false;
		} catch (IOException e) {
			e.printStackTrace();
			result = false;
		} finally {
			if(xmlStream != null) {
				try { xmlStream.close(); } catch (IOException e) { e.printStackTrace(); }
			}
		}
		return result;
	}


	private void updateGameState(GameEntry _Game) {
		int visibility = _Game.IsLocked ? View.VISIBLE : View.GONE;
		TextView priceLbl = (TextView)_Game.Layout.findViewById(R.id.price);
		ImageView ico = (ImageView)_Game.Layout.findViewById(R.id.ico);

		priceLbl.setText(Integer.toString(_Game.Price));

		TypedArray icons = Globals.context.getResources().obtainTypedArray(R.array.game_icons);
		ico.setImageResource(icons.getResourceId(_Game.ID, R.drawable.game_01));
		icons.recycle();
		
		_Game.Layout.findViewById(R.id.panel).setVisibility(visibility);
		_Game.Layout.findViewById(R.id.currency).setVisibility(visibility);
		_Game.Layout.findViewById(R.id.lock).setVisibility(visibility);
		priceLbl.setVisibility(visibility);
	}

	private GameEntry findEntryByView(View _View) {
		for(GameEntry entry : m_Games) {
			if(entry.Layout == _View)
				return entry;
		}
		return null;
	}
	
	@Override
	public void onClick(View v) {

		GameEntry entry = findEntryByView(v);
		if(entry.IsLocked) {
			// purchase
			Log.d(TAG, "try purchase game name: " + entry.Name);
			if(Globals.user.canPurchase(entry.Price)) {
				Globals.user.modifyUserCoins(-entry.Price);
				entry.IsLocked = false;
				Globals.user.setGameLocked(entry.ID, entry.IsLocked);
				updateGameState(entry);
			}
			else {
				Animation scaleAnimation = AnimationUtils.loadAnimation(Globals.context, R.anim.scale);
				v.findViewById(R.id.lock).startAnimation(scaleAnimation);
			}
		}
		else {			
			Log.d(TAG, "load game name: " + entry.Name);
			Globals.browser.loadUrl(entry.URL);
		}

	}

	private static class GameEntry {
		public final int ID;
		public final String Name;
		public final int Price;
		public final String URL;

		public boolean IsLocked = true;
		public View Layout = null;
		
		private GameEntry(int _ID, String _Name, int _Price, String _Url) {
			ID = _ID;
			Name = _Name;
			Price = _Price;
			URL = _Url;
		}
	}
}
