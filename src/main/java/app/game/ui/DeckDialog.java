/*
 * Builds a dialog that shows deck images as clickable buttons inside a scroll pane, with a close
 * button in a separate row below. Clicking a deck stores its name through setDeckType, tells the
 * optional listener with the action "deckType", then hides the dialog. The variant picks which
 * name list is shown, and only variant 1 adds an explanatory label. The column count follows
 * screen orientation: two columns when the screen is wider than tall, otherwise one.
 */
package app.game.ui;

import app.game.dialog.BaseDialog;
import app.game.dialog.DialogListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;

/*
 * Deck type selector dialog
 */
public class DeckDialog extends BaseDialog {

   // Default deck types
   private static final String[] defaultDeckNames = {
       "deck_spas40",
       "deck_spas48",
       "deck_spa40",
       "deck_spa48",
       "deck_spao40",
       "deck_spao48",
       "deck_poka",
       "deck_pokb",
       "deck_poke",
       "deck_pokf",};

   // Deck types for variant 2
   private static final String[] alternateDeckNames = {
       "deck_pokb",
       "deck_poka",
       "deck_pokc",
       "deck_pokd",
       "deck_poke",
       "deck_pokf"};

   /**
    * May be null; clicks then only update settings and hide.
    */
   DialogListener listener;
   GameContext game;
   
   /* constructor */
   public DeckDialog(GameContext game, DialogListener listener) {
      super(game.getString("window_decktype_title"), game.getSkin(), "dialog");
      this.game = game;
      this.listener = listener;
   }

   /**
    * Setup dialog inside the window.
    * @param stage
    */
   @Override
   public void build(Stage stage) {
      pad(game.margin);
      // Top padding is three times the side margin.
      padTop(game.margin * 3);
      final Skin skin = getSkin();

      // root container
      Table root = new Table(skin);
      // Root takes all spare space, and row() puts the buttons table on its own line underneath.
      add(root).expand().fill();
      row();

      // buttons
      Table buttons = new Table(skin);
      add(buttons);

      // contains deck images
      Table deckPane = new Table(skin);

      // image button size
      float buttonWidth = Math.round(game.cardWidth * 18f);
      // Height keeps a fixed 1.63 aspect ratio, e.g. cardWidth 5 gives width 90 and height
      // round(55.2) = 55.
      float buttonHeight = Math.round(buttonWidth / 1.63f);

      // 1 or 2 columns
      int columns = (Gdx.graphics.getWidth() > Gdx.graphics.getHeight()) ? 2 : 1;

      // Any variant other than 2 falls back to the default list.
      String[] deckNames = game.getVariant() == 2
          ? alternateDeckNames : defaultDeckNames;

      for (int i = 0; i < deckNames.length; i++) {

         // A new row starts every `columns` buttons; with 2 columns and 10 names, rows start at i
         // = 0, 2, 4, 6, 8, giving 5 rows.
         if (i % columns == 0) {
            deckPane.row().colspan(columns);
         }

         // Final local copy so each click listener captures its own deck name.
         final String deckName = deckNames[i];

         // Each deck name must match a region name in decksAtlas.
         TextureAtlas.AtlasRegion deckImage = game.getAssets().decksAtlas.findRegion(deckName);
         ImageButton button = new ImageButton(new TextureRegionDrawable(deckImage));
         button.padLeft(game.margin);
         button.padRight(game.margin);
         button.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
               // The setting is stored before the listener is told, so onAction already sees the
               // new deck type.
               game.getSettings().setDeckType(deckName);
               if (listener != null) {
                  listener.onAction("deckType");
               }
               hide();
            }
         });

         deckPane.add(button).size(buttonWidth, buttonHeight);
         // Lets the image stretch to the fixed button size set on its cell.
         button.getImageCell().expand().fill();
      }

      ScrollPane scrollPane = new ScrollPane(deckPane, skin);
      scrollPane.setScrollbarsOnTop(true);

      root.add(scrollPane);
      root.row();

      // Info label, variant 1 only
      if (game.getVariant() == 1) {
         Label infoLabel = new Label(game.getString("window_decktype_info"), skin, "label_tiny");
         infoLabel.setWrap(true);
         // Label width scales with the layout, e.g. buttonWidth 90 gives 126 in one column and 180
         // in two.
         root.add(infoLabel).expand().align(Align.left).width(buttonWidth * ((columns == 1) ? 1.4f : 2f));
      }

      // close button
      TextButton closeButton = new TextButton(game.getString("but_label_close"), skin, "button_normal");
      closeButton.addListener(new ClickListener() {
         @Override
         public void clicked(InputEvent event, float x, float y) {
            hide();
         }
      });
      // Enlarges the close button to 1.5 times its width and 1.3 times its height, measured at
      // this point.
      buttons.add(closeButton).size(closeButton.getWidth() * 1.5f, closeButton.getHeight() * 1.3f).padTop(game.margin);
   }
}
