/*
 * Builds a scrolling settings dialog with two groups of rows. Option rows, ids 1 to 11, show an
 * icon for the current value of a setting, and row 1 also gets a volume slider below it. Info
 * rows, ids 10 to 15, only forward a fixed action string to the listener. An option row either
 * changes a setting and calls refreshRegions at once, or opens a sub-dialog whose listener
 * (mlistener) refreshes before it forwards the action. refreshRegions finds option rows by the
 * name "WINDOW_SETTING" plus id that build gives them, so the two must agree.
 */
package app.game.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable;
import app.game.view.dialogs.NumberPickerDialog;
import app.game.dialog.BaseDialog;
import app.game.dialog.DialogListener;
import app.game.widgets.InfoRow;
import app.game.widgets.OptionRow;
import app.game.widgets.VolumeSlider;

public class SettingsDialog extends BaseDialog {
	
	/**
	 * Set in build while row 1 is added. Both the slider's change listener and the scroll pane's
	 * touch listener read it.
	 */
	VolumeSlider soundSlider = null;
    /**
     * Receives the action strings the rows emit, such as "sounds" or "SHOW_HELP".
     */
    final DialogListener listener;
    /**
     * The same object as app.gameData; strings, settings, assets and sizes are all read from it.
     */
    final GameContext context;
    final GameApp app;
    
    /**
     * The title, skin and per-game values all come from app.gameData, so the dialog needs a
     * fully built GameApp.
     */
    public SettingsDialog(GameApp app, DialogListener listener) {
        super(app.gameData.getString("window_settings_title"), app.gameData.getSkin(), "dialog");
        this.app = app;
        this.context = app.gameData;
        this.listener = listener;
    }

    @Override
    public void build(Stage stage) {       
        pad(context.margin);
        padTop(context.margin * 3);
        Skin s = getSkin();
        // The content table takes all the spare space, and the actions table goes on the row below
        // it for the close button.
        Table content = new Table(s);
        this.add(content).expand().fill();
        this.row();
        Table actions = new Table(s);
        add(actions);
             
        // Holds every row of both groups and is the widget inside the scroll pane.
        Table list = new Table(s);
        
        // Two 1x1 solid textures of different colours serve as alternating backgrounds: even
        // indexes get sd1 and odd indexes get sd2.
        Pixmap p1 = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
	    p1.setColor(new Color(0x20202040));
	    p1.fill();
	    Pixmap p2 = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
	    p2.setColor(new Color(0xAAAAAA40));
	    p2.fill();
	    SpriteDrawable sd1 = new SpriteDrawable(new Sprite(new Texture(p1)));
	    SpriteDrawable sd2 = new SpriteDrawable(new Sprite(new Texture(p2)));
	    // The pixmaps are needed only to create the textures, so they are disposed at once; the
	    // textures stay in use by the drawables.
	    p1.dispose();
	    p2.dispose();
        
        // Given to the sub-dialogs, so that a choice made there redraws every option icon first
        // and is then passed on to the outer listener.
        final DialogListener mlistener = new DialogListener() {
            @Override
            public void onAction(String action) {
            	refreshRegions();
                listener.onAction(action);
            }
        };
     
        // Ids run from 1 to NUM_ITEMS. The switch below, the click switch and the loop bound in
        // refreshRegions all assume ids 1 to 11.
        int NUM_ITEMS = 11;

        // Row width is 80% of the stage, capped at 30 card widths and rounded. For example, a
        // stage width of 1000 and a cardWidth of 20 give min(800, 600) = 600.
        final float width = Math.round(Math.min(stage.getWidth() * 0.8f, context.cardWidth * 30f));
        final float height = Math.round(context.cardHeight * 4f);
        final ScrollPane scroller = new ScrollPane(list, s);
        // The scrollbars are drawn over the rows instead of taking layout space, so rows keep the
        // full width.
        scroller.setScrollbarsOnTop(true);
        for (int index = 0; index < NUM_ITEMS; index++) {
        	int id = index + 1;
            // On iOS the fullscreen row is never created. refreshRegions then gets null for that
            // name and skips it.
            if (context.isIos && id == 11) {
            	continue;
            }
            // Boolean settings show a checkmark or grey box region. Orientation, font size and new
            // mode append the setting's value to a region name, so fontSize 2 looks up
            // "fontsize2".
            TextureRegion tr = null;
            String title = "";
            switch (id) {
                case 1:
                    title = context.getString("window_settings_sounds");
                    tr = context.getSettings().soundsEnabled ? 
                    		context.getAssets().uiAtlas.findRegion("blue_boxCheckmark") :
                    		context.getAssets().uiAtlas.findRegion("grey_box");
                    break;
                case 2:
                    title = context.getString("window_settings_showpointstime");
                    tr = context.getSettings().showPoints ? 
                    		context.getAssets().uiAtlas.findRegion("blue_boxCheckmark") : 
                    		context.getAssets().uiAtlas.findRegion("grey_box");                    
                    break;
                case 3:
                    title = context.getString("window_settings_background");
                    tr = context.getAssets().backRegion;                                        
                    break;
                case 4:
                    title = context.getString("window_settings_decktype");
                    tr = context.getAssets().getDeckRegion(context.getSettings().deckType);
                    break;
                case 5:
					title = context.getString("window_settings_cardback");
					tr = context.getAssets().getReverseRegion(context.getSettings().reverseCard);
                    break;
				case 6:
					title = context.getString("window_settings_language");
					tr = context.getAssets().getLangRegion(context.getLocale());
                    break;
                case 7:
					title = context.getString("window_settings_orientation");
					tr = context.getAssets().uiAtlas.findRegion("orientation" + context.getSettings().orientation);
                    break;
                case 8:
					title = context.getString("window_settings_fontsize");
					tr = context.getAssets().uiAtlas.findRegion("fontsize" + context.getSettings().fontSize);
                    break;
				case 9:
					title = context.getString("window_settings_gamenewmode");
					tr = context.getAssets().uiAtlas.findRegion("gamenewmode" + context.getSettings().newMode);
					break;
				case 10:
					title = context.getString("window_settings_gamemenu_back");
					tr = context.getSettings().gameMenuBack ? 
                    		context.getAssets().uiAtlas.findRegion("blue_boxCheckmark") : 
                    		context.getAssets().uiAtlas.findRegion("grey_box");                    
					break;
				case 11:
					title = context.getString("window_settings_fullscreen");
					// Fullscreen is an int and only the value 1 counts as on.
					tr = context.getSettings().fullscreen == 1 ? 
	                		context.getAssets().uiAtlas.findRegion("blue_boxCheckmark") : 
	                		context.getAssets().uiAtlas.findRegion("grey_box");                    
					break;
            }

            final OptionRow row = new OptionRow(s);
            float margin = id == 1 || id == 2 || id == 10 || id == 11 ? context.cardHeight * 2 : 0; // SOUND, POINTS, MENU_BACK, FULL_SCREEN
            // The background alternates by loop index, not by id.
            row.setup(width, height, title, tr, (index % 2 == 0) ? sd1 : sd2, margin);
            // refreshRegions looks rows up by this exact name.
            row.setName("WINDOW_SETTING" + id);
            row.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // id is declared inside the loop body, so each listener captures its own row's
                    // id.
                    switch (id) {
                        case 1:
                        	// Sounds and points change the setting directly, tell the listener if
                        	// there is one, and redraw the icons.
                        	context.getSettings().toggleSounds();
                            if (listener != null) {
                                listener.onAction("sounds");
                            }
                            refreshRegions();
                            break;
                        case 2:
                            context.getSettings().togglePointsAndTime();
                            if (listener != null) {
                                listener.onAction("show_pointstime");
                            }
                            refreshRegions();
                            break;
                        case 3:
                        	// Rows 3 to 7 and 9 each open a sub-dialog with mlistener, so the icon
                        	// updates only once that dialog reports an action.
                        	new BackgroundDialog(context, mlistener).open(stage);
                            break;
                        case 4:
                            new DeckDialog(context, mlistener).open(stage);
                            break;
                        case 5:
                            new CardBackDialog(context, mlistener).open(stage);
                            break;
						case 6:
							new LanguageDialog(context, mlistener).open(stage);
						    break;
                        case 7: // ORIENTATION
                            new OrientationDialog(context, mlistener).open(stage);
                        	break;
                        case 8: // FONT SIZE
                            // Font size uses a number picker with its own callback, which stores
                            // the value, calls trigger(16) and redraws the icons without going
                            // through listener.
                            new NumberPickerDialog(context, new NumberPickerDialog.ValueListener() {
								@Override
								public void onValueChanged(int value) {
									context.getSettings().setFontSize(value);
									context.trigger(16);
									refreshRegions();
						        }
							}).open(stage);
                        	break;
                        case 9: // GAME NEW MODE
							new NewModeDialog(context, mlistener).open(stage);
                        	break;
						case 10: // GAME MENU BACK
							// This toggle and the fullscreen toggle only redraw the icons; neither
							// sends an action to listener.
							context.getSettings().toggleGameMenuBack();
							refreshRegions();
		                    break;
                        case 11: // FULL SCREEN
                            context.getSettings().toggleFullscreen();
                            context.trigger(16);
    						refreshRegions();
                        	break;
                    }
                }
            });
            list.row();
            list.add(row).size(width, height).padLeft(context.margin / 4).padRight(context.margin / 4);
            
            // The slider row is inserted right after row 1 and uses row 1's background (index 0,
            // so sd1). Its height is half a normal row.
            if (id == 1) {
            	soundSlider = new VolumeSlider(s);
            	soundSlider.pad(context.margin);
            	final Slider sli = soundSlider.createSlider(width, height / 2f, (index % 2 == 0) ? sd1 : sd2, height / 2f);
                list.row();
                list.add(soundSlider).size(width, height / 2f).padLeft(context.margin / 4).padRight(context.margin / 4);
                // The setting stores volume from 0 to 1, while the slider works from 0 to 100, so
                // 0.75 shows as 75.
                soundSlider.setValue(context.getSettings().soundVolume * 100f);
                sli.addListener(new ChangeListener() {
                    @Override
                    public void changed(ChangeEvent event, Actor slider) {
     	                float value = sli.getValue();
     	                soundSlider.updateLabel(value);
     	                // The reverse mapping: a slider value of 40 is stored as 0.4.
     	                context.getSettings().setSoundVolume(value / 100f);
                    }
                });

			    // While a finger is down on the slider, the scroll pane must not cancel touch focus,
			    // or a drag on the slider turns into a scroll (elsewhere a scroll cancels the row's
			    // tap). Returning true from touchDown is what makes touchUp arrive to restore it.
			    // This listener is added only once, with row 1.
			    scroller.addListener(new InputListener() {
		            @Override
			        public boolean touchDown(InputEvent e, float x, float y, int pointer, int button) {
			            scroller.setCancelTouchFocus(!e.getTarget().isDescendantOf(soundSlider));
			            return true;
			        }
			        @Override
			        public void touchUp(InputEvent e, float x, float y, int pointer, int button) {
			            scroller.setCancelTouchFocus(true);
			        }
			    });
            }
        }
                
        // A 1x1 white texture is stretched into a line drawn above each info row.
        Pixmap pm = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pm.setColor(Color.WHITE);
        pm.fill();
        Texture separator = new Texture(pm);
        pm.dispose();
        
        // Rows of the second group
        boolean pay_premium = context.isHostReady();
        final int NUM_ITEMS2 = 6;
        for (int index = 0; index < NUM_ITEMS2; index++) {
        	// Ids 10 to 15 repeat two of the option ids, but these rows get no name, so
        	// refreshRegions never finds them; the ids only drive the two switches here.
        	final int id = index + 10;
            // On iOS the premium row is left out.
            if (context.isIos && id == 14) {
            	continue;
            }
            TextureAtlas.AtlasRegion tr = null;
            String title = "", text = "";
            switch (id) {
            	case 10:
                    title = context.getString("set_help");
                    text = context.getString("set_help_desc");
                    tr = context.getAssets().uiAtlas.findRegion("buthelp");
                    break;
            	case 11:
                    title = context.getString("set_share");
                    text = context.getString("set_share_desc");
                    tr = context.getAssets().uiAtlas.findRegion("butshare");
                    break;
                case 12:
                    title = context.getString("set_rate");
                    text = context.getString("set_rate_desc");
                    tr = context.getAssets().uiAtlas.findRegion("butrate");
                    break;
                case 13:
                    title = context.getString("set_privacy");
                    text = context.getString("set_privacy_desc");
                    tr = context.getAssets().uiAtlas.findRegion("butprivacy");
                    break;
                case 14:
                    title = context.getString("set_premium");
                    text = context.getString(pay_premium ? "set_premium_desc2" : "set_premium_desc1");
                    tr = context.getAssets().uiAtlas.findRegion("icon_premium");
                    break;
                case 15:
                    title = context.getString("set_about");
                    // The about text joins the quoted app name (with the pack suffix key), the
                    // version string and a studio line. When the host is ready, it adds one more
                    // line.
                    text = "\"" + context.getString("NAME" + context.getPackSuffix()) + "\" " +
                            "v." + context.getString("VERSION") + "\nSample " +
                            "Studio " + "\u00A9" + " 2016-2022";
                    if (context.isHostReady()) {
                        text +=  "\n" + context.getString("NOADS_VERSION");
                    }
	        		tr = context.getAssets().uiAtlas.findRegion("ic_launcher" + context.getPackSuffix());
                    break;
            }

            final InfoRow row = new InfoRow(s);
            // InfoRow is given the region before the title and text, the reverse of OptionRow's
            // order.
            row.setup(width, height, tr, title, text, null);
            
            row.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // Each info row sends one fixed action string, and only when listener is not
                    // null. Row 15 sends "SHOW_LOG".
                    switch (id) {
                        case 10:
                        	if (listener != null) {
                                listener.onAction("SHOW_HELP");
                            }
                            break;
                        case 11:
                            if (listener != null) {
                                listener.onAction("SHARE_APP");
                            }
                            break;
                        case 12:
                            if (listener != null) {
                                listener.onAction("RATE_APP");
                            }
                            break;
                        case 13:
                            if (listener != null) {
                                listener.onAction("SHOW_PRIVACY");
                            }
                            break;
                        case 14:
                            if (listener != null) {
                                listener.onAction("SHOW_PREMIUM");
                            }
                            break;
                        case 15:
                            if (listener != null) {
                                listener.onAction("SHOW_LOG");
                            }
                            break;
                    }
                }
            });
            list.row();
            // The line is at least 1 pixel high; a row height of 400 gives 4, and 80 gives 1.
            list.add(new Image(separator)).size(width, Math.max(1, height / 100f)).pad(context.margin / 4);
            list.row();
            list.add(row).width(width).padLeft(context.margin / 4).padRight(context.margin / 4).padTop(context.margin / 4);
        }

        content.add(scroller);
        // Dialog buttons
        Button ok = new TextButton(context.getString("but_label_close"), s, "button_normal");
        ok.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                hide();
            }
        });
        // The close button is sized to 1.5 times its own width and 1.3 times its own height.
        actions.add(ok).size(ok.getWidth() * 1.5f, ok.getHeight() * 1.3f).padTop(context.margin);
    }
    
    /**
     * Rebuilds the title and icon for option ids 1 to 11 with the same switch that build uses, and
     * pushes them into the named rows. The two switches must stay in step, or a refreshed row
     * would show a different icon from the one it was built with. It is called after every option
     * change made in this dialog and from mlistener.
     */
    public void refreshRegions() {
        // The loop variable is zero-based, so the switch and the name lookup both use id + 1.
        for (int id = 0; id < 11; id++) {
            TextureRegion tr = null;
            String title = "";
            switch (id + 1) {
                case 1:
                    title = context.getString("window_settings_sounds");
                    tr = context.getSettings().soundsEnabled ? 
                    		context.getAssets().uiAtlas.findRegion("blue_boxCheckmark") :
                    		context.getAssets().uiAtlas.findRegion("grey_box");
                    break;
                case 2:
                    title = context.getString("window_settings_showpointstime");
                    tr = context.getSettings().showPoints ? 
                    		context.getAssets().uiAtlas.findRegion("blue_boxCheckmark") :
                    		context.getAssets().uiAtlas.findRegion("grey_box");                    
                    break;
                case 3:
                    title = context.getString("window_settings_background");
                    tr = context.getAssets().backRegion;                    
                    break;
                case 4:
                    title = context.getString("window_settings_decktype");
                    tr = context.getAssets().getDeckRegion(context.getSettings().deckType);
                    break;
                case 5:
					title = context.getString("window_settings_cardback");
					tr = context.getAssets().getReverseRegion(context.getSettings().reverseCard);
                    break;
                case 6:
					title = context.getString("window_settings_language");
					tr = context.getAssets().getLangRegion(context.getLocale());
                    break;
                case 7:
					title = context.getString("window_settings_orientation");
					tr = context.getAssets().uiAtlas.findRegion("orientation" + context.getSettings().orientation);
                    break;
                case 8:
					title = context.getString("window_settings_fontsize");
					tr = context.getAssets().uiAtlas.findRegion("fontsize" + context.getSettings().fontSize);
                    break;
				case 9:
					title = context.getString("window_settings_gamenewmode");
					tr = context.getAssets().uiAtlas.findRegion("gamenewmode" + context.getSettings().newMode);
					break;
				case 10:
					title = context.getString("window_settings_gamemenu_back");
					tr = context.getSettings().gameMenuBack ? 
                    		context.getAssets().uiAtlas.findRegion("blue_boxCheckmark") : 
                    		context.getAssets().uiAtlas.findRegion("grey_box");                    
					break;
				case 11:
					title = context.getString("window_settings_fullscreen");
					tr = context.getSettings().fullscreen == 1 ? 
	                		context.getAssets().uiAtlas.findRegion("blue_boxCheckmark") : 
	                		context.getAssets().uiAtlas.findRegion("grey_box");                    
					break;
            }
            // findActor searches the dialog's descendants by name, which reaches rows nested in
            // the list inside the scroll pane.
            OptionRow row = findActor("WINDOW_SETTING" + (id + 1));
            // Absent rows are skipped, such as fullscreen on iOS or any row before build has run.
            if (row != null) {
            	row.update(title, tr);
            }
        }
    }

}
