/*
 * Builds a dialog offering three new-game modes, each shown as an image button with a text label
 * beside it. Clicking either the image or the label stores the mode index through setNewMode,
 * tells the optional listener with "gamenewmode", and hides the dialog. The close button only
 * hides it, leaving the setting unchanged. The image region and label key are both built from the
 * index, so regions "gamenewmode0" to "gamenewmode2" must exist in uiAtlas.
 */
package app.game.ui;

import app.game.dialog.BaseDialog;
import app.game.dialog.DialogListener;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;

public class NewModeDialog extends BaseDialog {

   /**
    * May be null; clicks then only update settings and hide.
    */
   DialogListener listener;
   GameContext game;

   /* constructor */
   public NewModeDialog(GameContext game, DialogListener listener) {
      super(game.getString("window_gamenewmode_title"), game.getSkin(), "dialog");
      this.game = game;
      this.listener = listener;
   }

   /**
    * Setup dialog inside the window.
    *
    * @param stage
    */
   @Override
   public void build(Stage stage) {
      pad(game.margin);
      padTop(game.margin * 3);
      final Skin skin = getSkin();

      // root container
      Table root = new Table(skin);
      add(root).expand().fill();
      row();

      // buttons
      Table buttons = new Table(skin);
      add(buttons);

      // contains all actors
      Table modes = new Table(skin);

      // image button size
      float imageSize = Math.round(game.margin * 6f);

      // new game modes 0, 1, 2
      for (int i = 0; i < 3; i++) {
         modes.row().colspan(3);

         // Final copy of the loop index so each listener stores its own mode.
         final int mode = i;
         String imageName = "gamenewmode" + i;
         TextureAtlas.AtlasRegion modeImage = game.getAssets().uiAtlas.findRegion(imageName);
         ImageButton btn = new ImageButton(new TextureRegionDrawable(modeImage));
         btn.pad(game.margin * 0.75f);

         // One listener instance serves both the image and the label of a mode, so both targets
         // act identically.
         ClickListener listener = new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
               game.getSettings().setNewMode(mode);
               // Qualified because the local variable named listener hides the field here.
               if (NewModeDialog.this.listener != null) {
                  NewModeDialog.this.listener.onAction("gamenewmode");
               }
               hide();
            }
         };
         btn.addListener(listener);

         // Square button of imageSize on each side, derived from the margin.
         modes.add(btn).size(imageSize, imageSize);

         Actor label = new Label(game.getString("gameNewMode_label" + i), skin, "label_small");
         modes.add(label).padRight(game.margin * 2f).align(Align.left);

         // Lets the label receive clicks so it selects the mode like its image.
         label.setTouchable(Touchable.enabled);
         label.addListener(listener);

         // Ends the row so the next mode starts on a fresh line.
         modes.row();
      }

      ScrollPane scrollPane = new ScrollPane(modes, skin);
      scrollPane.setScrollbarsOnTop(true);

      root.add(scrollPane);

      // close button
      TextButton closeButton = new TextButton(game.getString("but_label_close"), skin, "button_normal");
      closeButton.addListener(new ClickListener() {
         @Override
         public void clicked(InputEvent event, float x, float y) {
            hide();
         }
      });
      // Enlarges the close button to 1.5 times its width and 1.3 times its height.
      buttons.add(closeButton).size(closeButton.getWidth() * 1.5f, closeButton.getHeight() * 1.3f).padTop(game.margin);
   }
}
