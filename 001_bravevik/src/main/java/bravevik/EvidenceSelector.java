/*
 * Shows a sliding panel of twenty evidence slots in two rows of ten, from which the player picks
 * one item to present or two items to combine. Initialize must run before any selector is built,
 * because it sets the shared textures and font that the slot constructors read, and it may create
 * an off-screen render target. Begin clears the panel and loads visible evidence into slots, Show
 * starts the slide-in, Close starts the slide-out, and Update runs those eases, clears isShowing
 * once the slide-out ends, and handles clicks only when no slide is running. Presenting raises an
 * event through EvidenceSelectorEventProvider, while combining stores a conversation readable
 * through getEvidenceCombinationConversation.
 */
package bravevik;

import java.util.ArrayList;

import bravevik.CaseInformation.Case;
import bravevik.EasingFunctions.EasingFunction;
import bravevik.EasingFunctions.GravityBounceEase;
import bravevik.EasingFunctions.QuadraticEase;
import bravevik.Events.EvidenceSelectorEventProvider;
import bravevik.GameUi.Arrow;
import bravevik.GameUi.ArrowDirection;
import bravevik.GameUi.Tab;
import bravevik.PersistentThreads.RenderThread;

import org.telrara.jpurewave.SoundSystem;
import org.newdawn.slick.Color;
import org.newdawn.slick.GameContainer;
import org.newdawn.slick.Graphics;
import org.newdawn.slick.Image;
import org.newdawn.slick.SlickException;
import org.newdawn.slick.UnicodeFont;
import org.newdawn.slick.geom.Rectangle;

public class EvidenceSelector
{
    /**
     * Shared by all instances and set by Initialize; each EvidenceSelectorItem constructor reads
     * its size for the click rectangle.
     */
    private static Image containerTexture;
    private static Image selectionTexture;
    private static Image descriptionTexture;
    private static UnicodeFont descriptionFont;
    /**
     * Layout in pixels: slot pitch, a grid of numItemsPerRow by numRows (20 slots), and the
     * top-left corner of the description box.
     */
    private static int itemHorizontalSpacing = 71;
    private static int itemVerticalSpacing = 71;
    private static int numItemsPerRow = 10;
    private static int numRows = 2;
    private static int descriptionXOffset = 59;
    private static int descriptionYOffset = 151;
    /**
     * Display-sized off-screen image, created only when Settings.UsePBuffers is on; Draw renders
     * the panel into it and queues it shifted by animationOffset.
     */
    private static Image renderTarget;
    private static Graphics renderTargetGraphics;
    
    /**
     * Horizontal shift of the panel, taken from inEase (display width down to 0) or outEase (0
     * down to minus display width).
     */
    private int animationOffset;
    /**
     * Fixed 20 slots; Begin fills them from index 0 upward, and the rest keep a null evidence id.
     */
    private EvidenceSelectorItem[] items;
    private EvidenceSelectorItem selectedItem;
    /**
     * First item of a combination; while non-null, COMBINE replaces COMBINE WITH and CANCEL
     * returns this item instead of closing.
     */
    private EvidenceSelectorItem itemSetAsideForCombination;
    private Sprite selectedEvidenceSprite;
    private String selectedEvidenceDescription;
    
    /**
     * One action tab is shown at a time: PRESENT when not combining, otherwise COMBINE WITH until
     * an item is set aside and COMBINE after.
     */
    private Tab presentTab;
    private Tab combineWithTab;
    private Tab combineTab;
    private Tab cancelTab;
    private Arrow leftArrow;
    private Arrow rightArrow;
    
    /**
     * Fixed at construction; decides both where the action tabs sit and whether CANCEL is updated
     * and drawn.
     */
    private boolean isCancelable;
    private boolean isForCombination;
    private EasingFunction inEase;
    private EasingFunction outEase;
    
    /**
     * True from Show until Update sees the slide-out finish; Reset also clears it.
     */
    private boolean isShowing;
        public boolean getIsShowing(){ return isShowing; }
        public void setIsShowing(boolean value){ isShowing = value; }
    
    /**
     * True once the slide-in has finished and before Close starts the slide-out; UpdateState acts
     * only then.
     */
    private boolean getAcceptsInput()
    {
        return inEase.getIsFinished() && !outEase.getIsStarted();
    }
    
    /**
     * Set by Update on a COMBINE click to the manager's conversation for the set-aside and
     * selected ids; Begin clears it to null.
     */
    private Conversation evidenceCombinationConversation;
        public Conversation getEvidenceCombinationConversation(){ return evidenceCombinationConversation; }
        public void setEvidenceCombinationConversation(Conversation value){ evidenceCombinationConversation = value; }
    
    /**
     * If the render target cannot be created, Settings.UsePBuffers is switched off for the whole
     * program and setup goes on, so Draw and the constructors fall back to drawing straight to the
     * given Graphics.
     */
    public static void Initialize(Image containerTexture,
            Image containerSelectionTexture,
            Image descriptionTexture,
            UnicodeFont descriptionFont)
            throws SlickException
    {
        if (Settings.UsePBuffers)
        {
            try
            {
                EvidenceSelector.renderTarget = new Image((int)Settings.DisplayBounds.getX(), (int)Settings.DisplayBounds.getY());
                EvidenceSelector.renderTargetGraphics = renderTarget.getGraphics();
            }
            catch (Exception ex)
            {
                Settings.UsePBuffers = false;
                System.out.println("PBuffer failed to initialize, falling back on single-instance rendering...");
            }
        }
        
        EvidenceSelector.containerTexture = containerTexture;
        EvidenceSelector.selectionTexture = containerSelectionTexture;
        EvidenceSelector.descriptionTexture = descriptionTexture;
        EvidenceSelector.descriptionFont = descriptionFont;
    }
    
    public EvidenceSelector(boolean isCancelable)
    {
        this(isCancelable, false);
    }
    /**
     * Action tabs sit 183 px left of the right edge, or a further 190 px left when cancelable so
     * CANCEL can take the 183 spot. Example: on a display 960 wide a cancelable selector puts
     * PRESENT at 587 and CANCEL at 777.
     */
    public EvidenceSelector(boolean isCancelable, boolean isForCombination)
    {
        presentTab = new Tab((int)Settings.DisplayBounds.getX() - 183 - (isCancelable ? 190 : 0), true, "PRESENT");
        combineWithTab = new Tab((int)Settings.DisplayBounds.getX() - 183 - (isCancelable ? 190 : 0), true, "COMBINE WITH");
        combineTab = new Tab((int)Settings.DisplayBounds.getX() - 183 - (isCancelable ? 190 : 0), true, "COMBINE");
        cancelTab = new Tab((int)Settings.DisplayBounds.getX() - 183, true, "CANCEL", true);
        
        presentTab.setIsEnabled(false);
        combineWithTab.setIsEnabled(false);
        combineTab.setIsEnabled(false);
        cancelTab.setIsEnabled(true);
        
        leftArrow = new Arrow(82, 63, ArrowDirection.Left, 10, true);
        rightArrow = new Arrow(858, 63, ArrowDirection.Right, 10, true);
        
        leftArrow.setIsEnabled(false);
        rightArrow.setIsEnabled(false);
        
        items = new EvidenceSelectorItem[numItemsPerRow * numRows];
        
        // Slot index is x + y * 10, so row 0 holds 0..9 and row 1 holds 10..19; columns 6..9 (x >
        // 5) get one extra pixel. Example: slot 17 sits at x 128 + 7 * 71 + 1 = 626, y 11 + 71 =
        // 82.
        for (int y = 0; y < numRows; y++)
            for (int x = 0; x < numItemsPerRow; x++)
                items[(x + (y * numItemsPerRow))] = new EvidenceSelectorItem(128 + (x * itemHorizontalSpacing) + (x > numItemsPerRow / 2 ? 1 : 0), 11 + (y * itemVerticalSpacing));
            
        
        selectedItem = null;
        
        selectedEvidenceSprite = null;
        selectedEvidenceDescription = null;
        
        this.isCancelable = isCancelable;
        this.isForCombination = isForCombination;
        
        // Both eases use the same 250 setting; the panel enters from the right edge and leaves
        // past the left edge.
        inEase = new QuadraticEase(Settings.DisplayBounds.getX(), 0, 250);
        outEase = new QuadraticEase(0, -Settings.DisplayBounds.getX(), 250);
    }
    
    /**
     * Meant to run before Show: resets everything, then fills slots in id order with evidence the
     * manager reports as visible.
     */
    public void Begin()
    {   
        Reset();
        
        //Load the evidence list...
        ArrayList<String> evidenceIds = Case.getInstance().getEvidenceManager().GetIds();
        int lastItemIndex = 0;
                
        // The bound counts ids examined, not slots filled, so only the first 20 ids are
        // considered; hidden ids leave no gaps because lastItemIndex advances only on a load.
        for (int i = 0; i < numRows * numItemsPerRow && i < evidenceIds.size(); i++)
            if (Case.getInstance().getEvidenceManager().IsEvidenceWithIdVisible(evidenceIds.get(i)))
                items[lastItemIndex++].LoadEvidence(evidenceIds.get(i));
        
        //Select the first item...
        if (items.length > 0)
            items[0].setIsSelected(true);
        
        //Make sure we have no evidence combination conversation...
        setEvidenceCombinationConversation(null);
        
        // Starting value only; UpdateSelectedItem recomputes this flag on every call.
        combineWithTab.setIsEnabled(Case.getInstance().getEvidenceManager().getCanCombineEvidence());
    }
    
    /**
     * Branch order matters: a running slide-out wins, a finished one hides the panel, a running
     * slide-in comes next, and input is handled only when none apply.
     */
    public void Update(GameContainer gc, int delta)
    {
        if (outEase.getIsStarted() && !outEase.getIsFinished())
        {
            outEase.Update(gc, delta);
            
            animationOffset = (int)outEase.GetCurrentValue();
        }
        else if (outEase.getIsFinished())
            setIsShowing(false);
        else if (inEase.getIsStarted() && !inEase.getIsFinished())
        {
            inEase.Update(gc, delta);
            
            animationOffset = (int)inEase.GetCurrentValue();
        }
        else
        {
            // Only the tab that Draw shows is updated, so only that tab can be clicked.
            if (isForCombination)
            {
                if (itemSetAsideForCombination != null)
                    combineTab.Update();
                else
                    combineWithTab.Update();
            }
            else
                presentTab.Update();
                
            if (isCancelable)
                cancelTab.Update();
            
            leftArrow.Update(gc, delta);
            rightArrow.Update(gc, delta);

            // A clicked item marks itself selected; UpdateSelectedItem then moves selectedItem to
            // it and clears the previous item's flag.
            for (int i = 0; i < items.length; i++)
            {
                items[i].Update(gc, delta);

                UpdateSelectedItem(items[i]);
            }

            // The else-if chain lets only one of COMBINE, COMBINE WITH or PRESENT act per frame,
            // with COMBINE checked first.
            if (combineTab.getIsClicked())
            {   
                // Example: with slot 2 set aside and slot 5 selected, the manager is asked for the
                // conversation for slot 2's id then slot 5's id, and the panel starts sliding out.
                setEvidenceCombinationConversation(Case.getInstance().getEvidenceManager().GetConversationForEvidenceCombination(itemSetAsideForCombination.getEvidenceId(), selectedItem.getEvidenceId()));
                
                Close();
            }
            else if (combineWithTab.getIsClicked())
            {
                //Set the selected item as aside to combine...
                selectedItem.setIsSetAsideForCombination(true);

                // From here on Update and Draw switch to the COMBINE tab, and the set-aside slot
                // ignores clicks.
                itemSetAsideForCombination = selectedItem;

                //Select the next item...
                for (int i = 0; i < items.length; i++)
                {
                    if (!items[i].getIsSetAsideForCombination() && items[i].getEvidenceId() != null)
                    {
                        items[i].setIsSelected(true);

                        UpdateSelectedItem(items[i]);

                        break;
                    }
                }

                combineWithTab.Reset();
            }
            else if (presentTab.getIsClicked())
            {   
                OnEvidencePresented(selectedItem.getEvidenceId());

                Close();
            }

            // CANCEL backs out one step: with an item set aside it returns and reselects that item
            // and resets COMBINE; only with nothing set aside does it close the panel.
            if (cancelTab.getIsClicked())
            {
                if (itemSetAsideForCombination != null)
                {
                    itemSetAsideForCombination.setIsSetAsideForCombination(false);

                    itemSetAsideForCombination.setIsSelected(true);

                    UpdateSelectedItem(itemSetAsideForCombination);

                    itemSetAsideForCombination = null;

                    combineTab.Reset();
                }
                else
                    Close();
            }
        }
    }
    
    /**
     * Input pass without timing: unlike Update it advances no animation, acts only on PRESENT and
     * CANCEL, and a CANCEL click always closes, even with an item set aside.
     */
    public void UpdateState()
    {   
        if (getAcceptsInput())
        {
            if (isForCombination)
            {
                if (itemSetAsideForCombination != null)
                    combineTab.Update();
                else
                    combineWithTab.Update();
            }
            else
                presentTab.Update();
                
            if (isCancelable)
                cancelTab.Update();
            
            leftArrow.UpdateState();
            rightArrow.UpdateState();

            for (int i = 0; i < items.length; i++)
            {
                items[i].UpdateState();

                UpdateSelectedItem(items[i]);
            }

            if (presentTab.getIsClicked())
            {
                OnEvidencePresented(selectedItem.getEvidenceId());

                Close();
            }

            if (cancelTab.getIsClicked())
                Close();
        }
    }
    
    /**
     * With pbuffers, the description box, arrows, slots and selected sprite are drawn into the
     * off-screen target, which is queued once at x = animationOffset so the panel slides as one
     * piece; the action and CANCEL tabs are always drawn straight to g.
     */
    public void Draw(GameContainer gc, Graphics g)
        throws SlickException
    {
        // Queued draws that follow go to the off-screen target until
        // FinishUsingIntermediateRenderTarget.
        if (Settings.UsePBuffers)
            RenderThread.getInstance().UseIntermediateRenderTarget(EvidenceSelector.renderTargetGraphics);
        
        // Base
        RenderThread.getInstance().AddImageToRenderQueue(descriptionTexture, descriptionXOffset, descriptionYOffset);
        
        if (Settings.UsePBuffers)
        {
            leftArrow.Draw(gc, EvidenceSelector.renderTargetGraphics);
            rightArrow.Draw(gc, EvidenceSelector.renderTargetGraphics);
        }
        else
        {
            leftArrow.Draw(gc, g);
            rightArrow.Draw(gc, g);
        }

        for (int i = 0; i < items.length; i++)
        {
            if (Settings.UsePBuffers)
                items[i].Draw(gc, EvidenceSelector.renderTargetGraphics);
            else
                items[i].Draw(gc, g);
        }
        
        // Sprite and description appear only after UpdateSelectedItem has chosen an item.
        if (selectedEvidenceSprite != null)
        {
            if (Settings.UsePBuffers)
                selectedEvidenceSprite.Draw(gc, EvidenceSelector.renderTargetGraphics, new Vector2(descriptionXOffset + 3, descriptionYOffset + 3));
            else
                selectedEvidenceSprite.Draw(gc, g, new Vector2(descriptionXOffset + 3, descriptionYOffset + 3));
            
            // Text starts 148 px right of the box (128 plus 20) and is centred vertically on box
            // top + 65. Example: a 20 px tall description is drawn at y 151 + 65 - 10 = 206.
            RenderThread.getInstance().AddStringToRenderQueue(descriptionFont,
                    descriptionXOffset + 128 + 20,
                    descriptionYOffset + 65 - descriptionFont.getHeight(selectedEvidenceDescription) / 2,
                    selectedEvidenceDescription);
        }
        
        if (Settings.UsePBuffers)
        {
            RenderThread.getInstance().FinishUsingIntermediateRenderTarget();
        
            RenderThread.getInstance().AddImageToRenderQueue(EvidenceSelector.renderTarget, animationOffset, 0);
        }
        
        if (isForCombination)
        {
            if (itemSetAsideForCombination != null)
                combineTab.Draw(gc, g);
            else
                combineWithTab.Draw(gc, g);
        }
        else
            presentTab.Draw(gc, g);
        
        if (isCancelable)
            cancelTab.Draw(gc, g);
    }
    
    /**
     * Returns tabs, arrows and slots to their start state, clears both selections, hides the panel
     * and rewinds both eases; slots lose their evidence ids, so Begin must reload them.
     */
    public void Reset()
    {
        presentTab.Reset();
        combineWithTab.Reset();
        combineTab.Reset();
        cancelTab.Reset();
        
        leftArrow.Reset();
        rightArrow.Reset();
        
        for (int i = 0; i < items.length; i++)
            items[i].Reset();
        
        itemSetAsideForCombination = null;
        selectedItem = null;
        
        selectedEvidenceSprite = null;
        selectedEvidenceDescription = null;
        
        setIsShowing(false);
        
        inEase.Reset();
        outEase.Reset();
    }
    
    /**
     * Puts the panel a full display width to the right, moves the selection flag back to slot 0
     * and starts the slide-in; selectedItem itself catches up in UpdateSelectedItem.
     */
    public void Show()
    {
        setIsShowing(true);
        
        animationOffset = (int)Settings.DisplayBounds.getX();
        
        if (selectedItem != null)
            selectedItem.setIsSelected(false);
            
        if (items.length > 0)
            items[0].setIsSelected(true);

        inEase.Reset();
        outEase.Reset();
        
        inEase.Begin();
    }
    
    /**
     * Only starts the slide-out; Update clears isShowing once it finishes.
     */
    public void Close()
    {
        outEase.Begin();
    }
    
    /**
     * Called for every slot on every frame. When this item is newly selected it clears the old
     * item's flag and fetches the large sprite and description for the new id; the tab enable
     * flags are recomputed on every call.
     */
    private void UpdateSelectedItem(EvidenceSelectorItem item)
    {
        if (item.getIsSelected() && selectedItem != item)
        {
            if (selectedItem != null)
                selectedItem.setIsSelected(false);
            
            selectedItem = item;
            selectedEvidenceSprite = Case.getInstance().getEvidenceManager().GetLargeSpriteForId(item.getEvidenceId());
            selectedEvidenceDescription = Case.getInstance().getEvidenceManager().GetDescriptionForId(item.getEvidenceId());
        }
        
        presentTab.setIsEnabled(selectedItem != null);
        combineWithTab.setIsEnabled(Case.getInstance().getEvidenceManager().getCanCombineEvidence() && selectedItem != null);
        combineTab.setIsEnabled(selectedItem != null);
    }
    
    /**
     * Raises the event with this selector as its source.
     */
    private void OnEvidencePresented(String evidenceId)
    {
        EvidenceSelectorEventProvider.RaiseEvidencePresented(this, evidenceId);
    }
    
    
    /**
     * One slot of the grid: a fixed position, a click rectangle sized to the container texture,
     * optional evidence and a bouncing selection frame.
     */
    private class EvidenceSelectorItem
    {
        private Vector2 position;
        private Rectangle boundingRect;
        private Sprite evidenceSprite;
        /**
         * Inward shift of the selection corners in pixels, from the bounce ease (0 to 10); 0 while
         * not selected.
         */
        private float selectionOffset;
        private EasingFunction selectionOffsetEase;
        
        private String clickSoundEffect = "ButtonClick3";
        public String getClickSoundEffect(){ return clickSoundEffect; }
        
        private String evidenceId;
            public String getEvidenceId(){ return evidenceId; }
            private void setEvidenceId(String value){ evidenceId = value; }

        private boolean isSelected;
            public boolean getIsSelected(){ return isSelected; }
            private void setIsSelected(boolean value){ isSelected = value; }
        	
        private boolean isSetAsideForCombination;
            public boolean getIsSetAsideForCombination(){ return isSetAsideForCombination; }
            private void setIsSetAsideForCombination(boolean value){ isSetAsideForCombination = value; }

        public EvidenceSelectorItem(int xPosition, int yPosition)
        {
            position = new Vector2(xPosition, yPosition);
            
            boundingRect = new Rectangle(xPosition, yPosition, EvidenceSelector.containerTexture.getWidth(), EvidenceSelector.containerTexture.getHeight());
            
            selectionOffset = 0;
            // Restarted by Update each time it finishes, so a selected slot's corners keep
            // bouncing.
            selectionOffsetEase = new GravityBounceEase(0, 10, 300);
        }

        public void LoadEvidence(String evidenceId)
        {
            setEvidenceId(evidenceId);
            evidenceSprite = Case.getInstance().getEvidenceManager().GetSmallSpriteForId(evidenceId);
        }

        public void Update(GameContainer gc, int delta)
        {
            UpdateState();
            
            if (getIsSelected())
            {
                // Starting the ease when it is idle or done gives a repeating bounce for as long
                // as the slot stays selected.
                if (!selectionOffsetEase.getIsStarted() || selectionOffsetEase.getIsFinished())
                    selectionOffsetEase.Begin();
                    
                selectionOffsetEase.Update(gc, delta);
                selectionOffset = (float)selectionOffsetEase.GetCurrentValue();
            }
            else
                selectionOffset = 0;
            
        }

        public void UpdateState()
        {
            // Empty slots and the set-aside item ignore the mouse, so neither can be selected by
            // clicking.
            if (getEvidenceId() != null && !getIsSetAsideForCombination())
            {
                if (MouseHelper.MouseOverRect(boundingRect) || MouseHelper.MouseDownOnRect(boundingRect))
                    MouseHelper.SetToHandCursor();
                
                if (MouseHelper.ClickedOnRect(boundingRect))
                {
                    // Only this slot's flag changes; the outer selector clears the old selection
                    // on its next UpdateSelectedItem call.
                    setIsSelected(true);
                    MouseHelper.HandleClick();
                    
                    SoundSystem.getInstance().playSound(getClickSoundEffect());
                }
            }
        }

        /**
         * The container is always queued; the sprite is tinted grey (128, 128, 128) when set
         * aside.
         */
        public void Draw(GameContainer gc, Graphics g)
        {
            RenderThread.getInstance().AddImageToRenderQueue(EvidenceSelector.containerTexture, (float)position.getX(), (float)position.getY());
			
            if (evidenceSprite != null)
                evidenceSprite.Draw(gc, g, new Vector2(position.getX() + 3, position.getY() + 3), getIsSetAsideForCombination() ? new Color(128, 128, 128, 255) : Color.white);

            // Selected slots get a corner image at each corner, starting 10 px outside the
            // container and moving inward by selectionOffset; example, with offset 4 the top-left
            // corner sits 6 px up and left of the slot.
            if (getIsSelected())
            {
                // Top left
                RenderThread.getInstance().AddImageToRenderQueue(EvidenceSelector.selectionTexture,
                        (float)(position.getX() - 10 + selectionOffset),
                        (float)(position.getY() - 10 + selectionOffset));
                
                // Top right
                RenderThread.getInstance().AddImageToRenderQueue(EvidenceSelector.selectionTexture,
                        (float)(position.getX() + EvidenceSelector.containerTexture.getWidth() - EvidenceSelector.selectionTexture.getWidth() + 10 - selectionOffset),
                        (float)(position.getY() - 10 + selectionOffset),
                        Color.white,
                        true,
                        false);
                
                // Bottom Left
                RenderThread.getInstance().AddImageToRenderQueue(EvidenceSelector.selectionTexture,
                        (float)(position.getX() - 10 + selectionOffset),
                        (float)(position.getY() + EvidenceSelector.containerTexture.getHeight() - EvidenceSelector.selectionTexture.getHeight() + 10 - selectionOffset), 
                        Color.white,
                        false,
                        true);
                
                // Bottom Right
                RenderThread.getInstance().AddImageToRenderQueue(EvidenceSelector.selectionTexture,
                        (float)(position.getX() + EvidenceSelector.containerTexture.getWidth() - EvidenceSelector.selectionTexture.getWidth() + 10 - selectionOffset),
                        (float)(position.getY() + EvidenceSelector.containerTexture.getHeight() - EvidenceSelector.selectionTexture.getHeight() + 10 - selectionOffset), 
                        Color.white,
                        true,
                        true);
            }
            else if (getIsSetAsideForCombination())
            {
                // Top left
                RenderThread.getInstance().AddImageToRenderQueue(EvidenceSelector.selectionTexture,
                        (float)position.getX(),  
                        (float)position.getY());
                
                // Top right
                RenderThread.getInstance().AddImageToRenderQueue(EvidenceSelector.selectionTexture,
                        (float)(position.getX() + EvidenceSelector.containerTexture.getWidth() - EvidenceSelector.selectionTexture.getWidth()),
                        (float)position.getY(),
                        Color.white,
                        true,
                        false);
                
                // Bottom Left
                RenderThread.getInstance().AddImageToRenderQueue(EvidenceSelector.selectionTexture,
                        (float)position.getX(),
                        (float)(position.getY() + EvidenceSelector.containerTexture.getHeight() - EvidenceSelector.selectionTexture.getHeight()), 
                        Color.white,
                        false,
                        true);
                
                // Bottom Right
                RenderThread.getInstance().AddImageToRenderQueue(EvidenceSelector.selectionTexture,
                        (float)(position.getX() + EvidenceSelector.containerTexture.getWidth() - EvidenceSelector.selectionTexture.getWidth()),
                        (float)(position.getY() + EvidenceSelector.containerTexture.getHeight() - EvidenceSelector.selectionTexture.getHeight()), 
                        Color.white,
                        true,
                        true);	
            }
        }

        /**
         * Clears the flags and evidence only; position, rectangle and the bounce ease are kept for
         * reuse.
         */
        public void Reset()
        {
            setIsSelected(false);
            setIsSetAsideForCombination(false);
            
            setEvidenceId(null);
            evidenceSprite = null;
        }
    }
}
