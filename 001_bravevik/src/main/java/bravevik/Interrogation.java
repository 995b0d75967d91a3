/*
 * Builds and runs a looping cross-examination as a list of actions held in Conversation's
 * actionList. Builder methods append actions in script order and write list positions back into
 * earlier actions, so each branch, statement and fallback block knows where to jump.
 * EndInterrogationRepeat must be called last, because it links the statements into a chain and
 * fills in most jump targets. At run time each action moves the shared State's action index to
 * those stored positions, and the dialog callbacks on ShowInterrogationAction pick a branch from
 * the player's input. Nested actions write their stored positions to XML and read them back by
 * element name.
 */
package bravevik;

import java.io.IOException;
import java.util.HashMap;

import bravevik.CaseInformation.Case;
import bravevik.CaseInformation.CaseParseException;
import bravevik.CaseInformation.CaseXmlReader;
import bravevik.CaseInformation.CaseXmlWriter;

import org.newdawn.slick.GameContainer;
import org.newdawn.slick.Graphics;
import org.newdawn.slick.SlickException;

/**
 * Positions stored by the builder methods are indexes into actionList, taken as actionList.size()
 * just before the append, so they stay valid only while earlier entries keep their places.
 */
public class Interrogation extends Conversation
{
	public Interrogation()
	{
		
	}
	
	/**
	 * When this is true, EndInterrogationRepeat requires an end-requested block. It always returns
	 * true here, so that check is active unless a subclass overrides this method.
	 */
	protected boolean getCanExit()
	{
		return true;
	}
	
	/**
	 * Marks the start of the loop. EndInterrogationRepeat searches backward for this action and
	 * points its closing action here, so it must come before every statement of the loop.
	 */
	public void BeginInterrogationRepeat()
	{
		actionList.add(new BeginInterrogationRepeatAction());
	}
	
	/**
	 * Appends a statement with no condition flag; branches declared after it attach to it until
	 * the next statement is appended.
	 */
	public void ShowInterrogation(CharacterPosition speakerPosition, String rawDialog, String filePath) throws CaseParseException
	{
		actionList.add(new ShowInterrogationAction(speakerPosition, rawDialog, filePath));
	}
	
	/**
	 * Passive statements are ShowInterrogationAction subclasses, so EndShowInterrogationBranches
	 * stops at them just as it does at ordinary statements.
	 */
	public void ShowPassiveInterrogation(CharacterPosition speakerPosition, String rawDialog, String filePath) throws CaseParseException
	{
		actionList.add(new ShowPassiveInterrogationAction(speakerPosition, rawDialog, filePath));
	}
	
	/**
	 * The flag makes the statement skippable at run time: getShouldSkip is true while the named
	 * flag is not set.
	 */
	public void ShowInterrogationConditional(String conditionFlag, CharacterPosition speakerPosition, String rawDialog, String filePath) throws CaseParseException
	{
		actionList.add(new ShowInterrogationAction(conditionFlag, speakerPosition, rawDialog, filePath));
	}
	
	/**
	 * Registers a press-for-info branch on the nearest preceding statement and opens that branch
	 * with a marker action.
	 */
	public void BeginPressForInfo() throws CaseParseException
	{
		// The size before appending is the position the BeginPressForInfoAction will take. For
		// example, with 2 actions already listed, the marker lands at index 2 and the statement's
		// pressForInfoIndex becomes 2.
		int index = actionList.size();
		
		ShowInterrogationAction showInterrogationAction = null;
		Action action;
		// Walks backward from the last action and stops at the first one that Utils.as gives back
		// as a ShowInterrogationAction, so the branch belongs to the most recent statement.
		for (int i = index - 1; showInterrogationAction == null && i >= 0; i--)
		{
			action = this.actionList.get(i);
			showInterrogationAction = Utils.as(action, ShowInterrogationAction.class);
		}
		
		if (showInterrogationAction != null)
		{
			// A second BeginPressForInfo on the same statement overwrites this value, so only the
			// last press branch declared for a statement is reachable.
			showInterrogationAction.setPressForInfoIndex(index);
			
			actionList.add(new BeginPressForInfoAction());
		}
		else
		{
			// With no statement before it there is nothing to attach the branch to, so parsing
			// fails.
			throw new CaseParseException("Cannot add BeginPressForInfo without having a containing ShowInterrogation.");
		}
	}
	
	public void EndPressForInfo()
	{	
		actionList.add(new EndPressForInfoAction());
	}
	
	/**
	 * Uses the same search as BeginPressForInfo, but keys the branch by evidence id, so one
	 * statement can hold one branch per item of evidence.
	 */
	public void BeginPresentEvidence(String evidenceId) throws CaseParseException
	{
		int index = actionList.size();
		
		ShowInterrogationAction showInterrogationAction = null;
		Action action;
		for (int i = index - 1; showInterrogationAction == null && i >= 0; i--)
		{
			action = this.actionList.get(i);
			showInterrogationAction = Utils.as(action, ShowInterrogationAction.class);
		}
		
		if (showInterrogationAction != null)
		{
			// HashMap.put replaces an existing key, so declaring the same evidence id twice on one
			// statement keeps only the later branch.
			showInterrogationAction.getEvidencePresentedIndexes().put(evidenceId, index);
			
			actionList.add(new BeginPresentEvidenceAction());
		}
		else
		{
			throw new CaseParseException("Cannot add BeginPresentEvidence without having a containing ShowInterrogation .");
		}
	}
	
	public void EndPresentEvidence()
	{	
		actionList.add(new EndPresentEvidenceAction());
	}
	
	/**
	 * Keyed by partner id; at run time OnDialogUsePartner looks up the currently selected partner
	 * in this map.
	 */
	public void BeginUsePartner(String partnerId) throws CaseParseException
	{
		int index = actionList.size();
		
		ShowInterrogationAction showInterrogationAction = null;
		Action action;
		for (int i = index - 1; showInterrogationAction == null && i >= 0; i--)
		{
			action = this.actionList.get(i);
			showInterrogationAction = Utils.as(action, ShowInterrogationAction.class);
		}
		
		if (showInterrogationAction != null)
		{
			showInterrogationAction.getPartnerUsedIndexes().put(partnerId, index);
			
			actionList.add(new BeginUsePartnerAction());
		}
		else
		{
			throw new CaseParseException("Cannot add BeginUsePartner without having a containing ShowInterrogation .");
		}
	}
	
	public void EndUsePartner()
	{	
		actionList.add(new EndUsePartnerAction());
	}
	
	/**
	 * Closes the branches of the latest statement. Every End branch action after that statement is
	 * pointed at the EndShowInterrogationBranchesAction appended here, so finishing any of those
	 * branches jumps to it.
	 */
	public void EndShowInterrogationBranches()
	{
		int index = actionList.size();
		
		EndPressForInfoAction endPressForInfoAction = null;
		EndPresentEvidenceAction endPresentEvidenceAction = null;
		EndUsePartnerAction endUsePartnerAction = null;
		Action action;
		// Stops at the nearest ShowInterrogationAction, subclasses included through isInstance, so
		// branches of earlier statements keep their targets. For example, a statement at 1, an
		// EndPressForInfo at 3 and a size of 4 patch index 3 to point at 4.
		for (int i = index - 1; i >= 0 && ShowInterrogationAction.class.isInstance(this.actionList.get(i)) == false; i--)
		{
			action = this.actionList.get(i);
			
			// Each action is tested against all three End types. At most one of them matches, and
			// only that one is patched.
			endPressForInfoAction = Utils.as(action, EndPressForInfoAction.class);
			endPresentEvidenceAction = Utils.as(action, EndPresentEvidenceAction.class);
			endUsePartnerAction = Utils.as(action, EndUsePartnerAction.class);
			
			if (endPressForInfoAction != null)
			{
				endPressForInfoAction.setNextDialogIndex(index);
			}
			if (endPresentEvidenceAction != null)
			{
				endPresentEvidenceAction.setNextDialogIndex(index);
			}
			if (endUsePartnerAction != null)
			{
				endUsePartnerAction.setNextDialogIndex(index);
			}
		}
		
		actionList.add(new EndShowInterrogationBranchesAction());
	}
	
	/**
	 * Appended inside a branch to leave the loop. Its jump target, the position just after the
	 * EndInterrogationRepeatAction, is filled in later by EndInterrogationRepeat.
	 */
	public void ExitInterrogationRepeat()
	{
		actionList.add(new ExitInterrogationRepeatAction());
	}
	
	/**
	 * Opens the fallback block that runs when the chosen partner has no branch on the current
	 * statement.
	 */
	public void BeginWrongPartnerUsed()
	{
		// The skip action goes first, so running straight through the list jumps over the block;
		// the block runs only when a statement jumps to the begin marker.
		this.actionList.add(new SkipWrongPartnerUsedAction());
		this.actionList.add(new BeginWrongPartnerUsedAction());
	}
	
	public void EndWrongPartnerUsed()
	{
		this.actionList.add(new EndWrongPartnerUsedAction());
	}
	
	/**
	 * Closes the loop and does most of the linking, so it must follow all statements, branches and
	 * fallback blocks. It requires a wrong-evidence block and, when getCanExit is true, an
	 * end-requested block. It then walks back to BeginInterrogationRepeatAction, patching every
	 * statement, exit action and skip action on the way, and finally appends the closing action.
	 */
	public void EndInterrogationRepeat() throws CaseParseException
	{
		// Position of the EndInterrogationRepeatAction about to be appended; in the example below
		// this is 16.
		int index = actionList.size();
		
		EndInterrogationRepeatAction endInterrogationRepeatAction = new EndInterrogationRepeatAction();
		BeginWrongEvidencePresentedAction beginWrongEvidencePresentedAction = null;
		int beginWrongEvidencePresentedActionIndex = -1;
		EndWrongEvidencePresentedAction endWrongEvidencePresentedAction = null;
		int endWrongEvidencePresentedActionIndex = -1;
		BeginWrongPartnerUsedAction beginWrongPartnerUsedAction = null;
		int beginWrongPartnerUsedActionIndex = -1;
		EndWrongPartnerUsedAction endWrongPartnerUsedAction = null;
		int endWrongPartnerUsedActionIndex = -1;
		BeginEndRequestedAction beginEndRequestedAction = null;
		int beginEndRequestedActionIndex = -1;
		EndEndRequestedAction endEndRequestedAction = null;
		int endEndRequestedActionIndex = -1;
		BeginInterrogationRepeatAction beginInterrogationRepeatAction = null;
		int beginInterrogationRepeatActionIndex = -1;
		ShowInterrogationAction previousShowInterrogationAction = null;
		int previousShowInterrogationActionIndex = -1;
		// Scans back to the nearest BeginWrongEvidencePresentedAction and remembers the nearest
		// EndWrongEvidencePresentedAction met on the way. Example list: BeginInterrogationRepeat
		// at 0, statements at 1 and 5, EndShowInterrogationBranches at 4 and 6, wrong-evidence
		// skip, begin and end at 7, 8, 9, wrong-partner ones at 10, 11, 12, end-requested ones at
		// 13, 14, 15. This scan yields begin 8 and end 9.
		for (int i = index - 1; beginWrongEvidencePresentedAction == null && i >= 0; i--)
		{
			Action action = this.actionList.get(i);
			if (endWrongEvidencePresentedAction == null)
			{
				endWrongEvidencePresentedAction = Utils.as(action, EndWrongEvidencePresentedAction.class);
				if (endWrongEvidencePresentedAction != null)
				{
					endWrongEvidencePresentedActionIndex = i;
				}
			}
			
			beginWrongEvidencePresentedAction = Utils.as(action, BeginWrongEvidencePresentedAction.class);
			// Assigned on every pass, but the loop stops right after a match, so the final value
			// is the begin marker's position.
			beginWrongEvidencePresentedActionIndex = i;
		}
		
		// Same scan for the wrong-partner block; in the example it yields begin 11 and end 12.
		for (int i = index - 1; beginWrongPartnerUsedAction == null && i >= 0; i--)
		{
			Action action = this.actionList.get(i);
			if (endWrongPartnerUsedAction == null)
			{
				endWrongPartnerUsedAction = Utils.as(action, EndWrongPartnerUsedAction.class);
				if (endWrongPartnerUsedAction != null)
				{
					endWrongPartnerUsedActionIndex = i;
				}
			}
			
			beginWrongPartnerUsedAction = Utils.as(action, BeginWrongPartnerUsedAction.class);
			beginWrongPartnerUsedActionIndex = i;
		}
		
		// The end-requested scan runs only for exitable interrogations; otherwise both of its
		// indexes stay at -1. In the example it yields 14 and 15.
		if (getCanExit())
		{
			for (int i = index - 1; beginEndRequestedAction == null && i >= 0; i--)
			{
				Action action = this.actionList.get(i);
				
				if (endEndRequestedAction == null)
				{
					endEndRequestedAction = Utils.as(action, EndEndRequestedAction.class);
					if (endEndRequestedAction != null)
					{
						endEndRequestedActionIndex = i;
					}
				}
				
				beginEndRequestedAction = Utils.as(action, BeginEndRequestedAction.class);
				beginEndRequestedActionIndex = i;
			}
		}
		
		if (beginWrongEvidencePresentedAction != null && endWrongEvidencePresentedAction != null)
		{
			// A non-exitable interrogation passes without an end-requested block. An exitable one
			// needs both the begin and the end marker of that block.
			if ((getCanExit() == false) || (beginEndRequestedAction != null && endEndRequestedAction != null))
			{
				// Final backward walk from the last action down to, and including, the
				// BeginInterrogationRepeatAction. Every statement, exit action and skip action in
				// that range is patched.
				for (int i = index - 1; beginInterrogationRepeatAction == null && i >= 0; i--)
				{
					Action action = this.actionList.get(i);
					
					beginInterrogationRepeatAction = Utils.as(action, BeginInterrogationRepeatAction.class);
					if (beginInterrogationRepeatAction != null)
					{
						beginInterrogationRepeatActionIndex = i;
					}
					
					ShowInterrogationAction showInterrogationAction = Utils.as(action, ShowInterrogationAction.class);
					if (showInterrogationAction != null)
					{
						// All statements in the loop share one wrong-evidence block, one
						// wrong-partner block and one end-requested block, so each statement gets
						// the same begin positions: 8, 11 and 14 in the example.
						showInterrogationAction.setWrongEvidencePresentedIndex(beginWrongEvidencePresentedActionIndex);
						showInterrogationAction.setWrongPartnerUsedIndex(beginWrongPartnerUsedActionIndex);
						showInterrogationAction.setEndRequestedIndex(beginEndRequestedActionIndex);
						// The first statement met while walking backward is the last one in list
						// order. It has no next statement, so it gets a finish target instead.
						if (previousShowInterrogationAction == null)
						{
							// Searches forward from the statement up to index - 2 and takes the
							// first EndShowInterrogationBranchesAction it finds; for the statement
							// at 5 in the example, that is 6.
							for (int j = i + 1; j < index - 1; j++)
							{
								EndShowInterrogationBranchesAction endShowInterrogationBranchesAction = Utils.as(this.actionList.get(j), EndShowInterrogationBranchesAction.class);
								if (endShowInterrogationBranchesAction != null)
								{
									showInterrogationAction.setInterrogationFinishIndex(j);
									break; // There should be only one.
								}
							}
						}
						else
						{
							// Links the pair both ways: the later statement's previous becomes i,
							// and this statement's next becomes the later statement's position. In
							// the example this gives 5.previous = 1 and 1.next = 5.
							previousShowInterrogationAction.setPreviousInterrogationIndex(i);
							showInterrogationAction.setNextInterrogationIndex(previousShowInterrogationActionIndex);
						}
						
						previousShowInterrogationAction = showInterrogationAction;
						previousShowInterrogationActionIndex = i;
					}
					
					ExitInterrogationRepeatAction completeInterrogationAction = Utils.as(action, ExitInterrogationRepeatAction.class);
					if (completeInterrogationAction != null)
					{
						// Exit actions jump past the closing action, which will sit at index; with
						// index 16 the target is 17.
						completeInterrogationAction.setAfterEndInterrogationRepeatIndex(index + 1);
					}
					
					SkipWrongEvidencePresentedAction skipWrongEvidencePresentedAction = Utils.as(action, SkipWrongEvidencePresentedAction.class);
					if (skipWrongEvidencePresentedAction != null)
					{
						// The wrong-evidence skip jumps to the end marker's own position, 9 in the
						// example.
						skipWrongEvidencePresentedAction.setAfterWrongEvidencePresentedIndex(endWrongEvidencePresentedActionIndex);
					}
					
					SkipWrongPartnerUsedAction skipWrongPartnerUsedAction = Utils.as(action, SkipWrongPartnerUsedAction.class);
					if (skipWrongPartnerUsedAction != null)
					{
						// The wrong-partner skip likewise jumps to its end marker's position, 12
						// in the example.
						skipWrongPartnerUsedAction.setAfterWrongPartnerUsedIndex(endWrongPartnerUsedActionIndex);
					}
					
					SkipEndRequestedAction skipEndRequestedAction = Utils.as(action, SkipEndRequestedAction.class);
					if (skipEndRequestedAction != null)
					{
						// The end-requested skip jumps one past its end marker, to 16 in the
						// example. That is where the closing action is appended when this block
						// comes last.
						skipEndRequestedAction.setAfterEndRequestedIndex(endEndRequestedActionIndex + 1);
					}
				}
				
				if (beginInterrogationRepeatAction != null)
				{
					// The closing action jumps back to the begin marker, which is 0 in the
					// example.
					endInterrogationRepeatAction.setBeginInterrogationRepeatIndex(beginInterrogationRepeatActionIndex);
					
					actionList.add(endInterrogationRepeatAction);
				}
				else
				{
					throw new CaseParseException("Cannot add EndInterrogationRepeat without having BeginInterrogationRepeat before it.");
				}
			}
			else
			{
				throw new CaseParseException("Every interrogation that can be exited must have BeginInterrogationEnded appear within it.");
			}
		}
		else
		{
			throw new CaseParseException("Every interrogation must have WrongEvidencePresented appear within it.");
		}
	}
	
	/**
	 * Wraps the content saved by Conversation in an Interrogation element; the reading constructor
	 * expects the same wrapper.
	 */
	public void SaveToXml(CaseXmlWriter cxw) throws IOException
	{
		cxw.StartElement("Interrogation");
		SaveToXmlCore(cxw);
		cxw.EndElement();
	}
	
	/**
	 * Calls Initialize before reading, then LoadFromXmlCore, which uses GetActionForNextElement
	 * below to rebuild each stored action.
	 */
	public Interrogation(CaseXmlReader cxr)
	{
		Initialize();
		
		cxr.StartElement("Interrogation");
		LoadFromXmlCore(cxr);
		cxr.EndElement();
	}
	
	/**
	 * Maps each element name written by a nested action's SaveToXml to that action's reading
	 * constructor. Names not listed here, such as the wrong-evidence and end-requested actions,
	 * are passed to Conversation.
	 */
	protected Action GetActionForNextElement(CaseXmlReader cxr)
	{
		if (cxr.ElementExists("BeginInterrogationRepeatAction"))
		{
			return new BeginInterrogationRepeatAction(cxr);
		}
		else if (cxr.ElementExists("ShowInterrogationAction"))
		{
			return new ShowInterrogationAction(cxr);
		}
		else if (cxr.ElementExists("ShowPassiveInterrogationAction"))
		{
			return new ShowPassiveInterrogationAction(cxr);
		}
		else if (cxr.ElementExists("BeginPressForInfoAction"))
		{
			return new BeginPressForInfoAction(cxr);
		}
		else if (cxr.ElementExists("EndPressForInfoAction"))
		{
			return new EndPressForInfoAction(cxr);
		}
		else if (cxr.ElementExists("BeginPresentEvidenceAction"))
		{
			return new BeginPresentEvidenceAction(cxr);
		}
		else if (cxr.ElementExists("EndPresentEvidenceAction"))
		{
			return new EndPresentEvidenceAction(cxr);
		}
		else if (cxr.ElementExists("BeginUsePartnerAction"))
		{
			return new BeginUsePartnerAction(cxr);
		}
		else if (cxr.ElementExists("EndUsePartnerAction"))
		{
			return new EndUsePartnerAction(cxr);
		}
		else if (cxr.ElementExists("EndShowInterrogationBranchesAction"))
		{
			return new EndShowInterrogationBranchesAction(cxr);
		}
		else if (cxr.ElementExists("ExitInterrogationRepeatAction"))
		{
			return new ExitInterrogationRepeatAction(cxr);
		}
		else if (cxr.ElementExists("SkipWrongPartnerUsedAction"))
		{
			return new SkipWrongPartnerUsedAction(cxr);
		}
		else if (cxr.ElementExists("BeginWrongPartnerUsedAction"))
		{
			return new BeginWrongPartnerUsedAction(cxr);
		}
		else if (cxr.ElementExists("EndWrongPartnerUsedAction"))
		{
			return new EndWrongPartnerUsedAction(cxr);
		}
		else if (cxr.ElementExists("EndInterrogationRepeatAction"))
		{
			return new EndInterrogationRepeatAction(cxr);
		}
		else
		{
			return super.GetActionForNextElement(cxr);
		}
	}
	
	/**
	 * Marks the start of the loop. On its first run it snapshots the State through
	 * CreateCachedState, and on every later run, reached through EndInterrogationRepeatAction, it
	 * calls RestoreFromState with that snapshot.
	 */
	protected class BeginInterrogationRepeatAction extends SingleAction
	{
		/**
		 * Taken on the first Execute. It is not written to XML, so a loaded action starts with
		 * null and takes a fresh snapshot.
		 */
		State cachedState;
		
		public BeginInterrogationRepeatAction()
		{
			super();
			
			cachedState = null;
		}

		public void Execute(State state)
		{
			if (cachedState == null)
			{
				cachedState = state.CreateCachedState();
			}
			else
			{
				state.RestoreFromState(cachedState);
			}
		}

		public void SaveToXml(CaseXmlWriter cxw) throws IOException
		{
			cxw.StartElement("BeginInterrogationRepeatAction");
			cxw.EndElement();
		}
		
		private BeginInterrogationRepeatAction(CaseXmlReader cxr)
		{
			super();
			
			cxr.StartElement("BeginInterrogationRepeatAction");
			cxr.EndElement();
		}
	}
	
	/**
	 * One statement of the loop. Besides showing dialog, it holds every jump target the builder
	 * wrote into it. When the dialog finishes or the player acts, it moves the State's action
	 * index to the matching branch, the neighbouring statement or the finish point.
	 */
	protected class ShowInterrogationAction extends ShowDialogAction
	{
		/**
		 * Set once a jump target has been chosen for this run, so Update neither overwrites a
		 * target picked by a callback nor sets one twice.
		 */
		private boolean nextIndexSet;
		/**
		 * Per-statement snapshot, taken the first time the statement begins and restored every
		 * time it begins again.
		 */
		State cachedState;
		
		private String conditionFlag;
		/**
		 * These fields hold indexes into actionList. For previous, next and finish, -1 means no
		 * target, and the navigation getters and Update test for that value.
		 */
		private int previousInterrogationIndex;
		private int nextInterrogationIndex;
		private int interrogationFinishIndex;
		private int pressForInfoIndex;
		/**
		 * Maps evidence ids and partner ids to the position of the matching branch's begin marker.
		 */
		protected HashMap<String, Integer> evidencePresentedIndexes;
		protected HashMap<String, Integer> partnerUsedIndexes;
		private int wrongEvidencePresentedIndex;
		private int wrongPartnerUsedIndex;
		private int endRequestedIndex;
		
		public ShowInterrogationAction()
		{
			super();
		}
		
		public ShowInterrogationAction(CharacterPosition speakerPosition, String rawDialog, String filePath) throws CaseParseException
		{
			this(null, speakerPosition, rawDialog, filePath);
		}
		
		public ShowInterrogationAction(String conditionFlag, CharacterPosition speakerPosition, String rawDialog, String filePath) throws CaseParseException
		{
			super(speakerPosition, rawDialog, filePath);
			
			this.evidencePresentedIndexes = new HashMap<String, Integer>();
			this.partnerUsedIndexes = new HashMap<String, Integer>();
			
			nextIndexSet = false;
			cachedState = null;
			
			this.conditionFlag = conditionFlag;
			previousInterrogationIndex = -1;
			nextInterrogationIndex = -1;
			interrogationFinishIndex = -1;
			pressForInfoIndex = -1;
			wrongEvidencePresentedIndex = -1;
			wrongPartnerUsedIndex = -1;
		}
		
		protected boolean getIsInterrogation()
		{
			return true;
		}
		
		/**
		 * Back navigation is offered only when a previous statement is linked; the first statement
		 * in the loop keeps -1.
		 */
		protected boolean getCanNavigateBack()
		{
			return getPreviousInterrogationIndex() >= 0;
		}
		
		protected boolean getCanNavigateForward()
		{
			return getNextInterrogationIndex() >= 0;
		}
		
		/**
		 * Skipped only when a condition flag was given and the case's flag manager reports it
		 * unset; statements without a flag are never skipped.
		 */
		public boolean getShouldSkip()
		{
			return ((conditionFlag != null) && (Case.getInstance().getFlagManager().IsFlagSet(conditionFlag) == false));
		}
		
		public int getPreviousInterrogationIndex()
		{
			return this.previousInterrogationIndex;
		}
		public void setPreviousInterrogationIndex(int previousInterrogationIndex)
		{
			this.previousInterrogationIndex = previousInterrogationIndex;
		}
		
		public int getNextInterrogationIndex()
		{
			return this.nextInterrogationIndex;
		}
		public void setNextInterrogationIndex(int nextInterrogationIndex)
		{
			this.nextInterrogationIndex = nextInterrogationIndex;
		}
		
		public int getInterrogationFinishIndex()
		{
			return this.interrogationFinishIndex;
		}
		public void setInterrogationFinishIndex(int interrogationFinishIndex)
		{
			this.interrogationFinishIndex = interrogationFinishIndex;
		}
		
		public int getPressForInfoIndex()
		{
			return this.pressForInfoIndex;
		}
		public void setPressForInfoIndex(int pressForInfoIndex)
		{
			this.pressForInfoIndex = pressForInfoIndex;
		}
		
		public HashMap<String, Integer> getEvidencePresentedIndexes()
		{
			return this.evidencePresentedIndexes;
		}
		public void setEvidencePresentedIndexes(HashMap<String, Integer> evidencePresentedIndexes)
		{
			this.evidencePresentedIndexes = evidencePresentedIndexes;
		}
		
		public HashMap<String, Integer> getPartnerUsedIndexes()
		{
			return this.partnerUsedIndexes;
		}
		public void setPartnerUsedIndexes(HashMap<String, Integer> partnerUsedIndexes)
		{
			this.partnerUsedIndexes = partnerUsedIndexes;
		}
		
		public int getWrongEvidencePresentedIndex()
		{
			return this.wrongEvidencePresentedIndex;
		}
		public void setWrongEvidencePresentedIndex(int wrongEvidencePresentedIndex)
		{
			this.wrongEvidencePresentedIndex = wrongEvidencePresentedIndex;
		}

		public int getWrongPartnerUsedIndex()
		{
			return this.wrongPartnerUsedIndex;
		}
		public void setWrongPartnerUsedIndex(int wrongPartnerUsedIndex)
		{
			this.wrongPartnerUsedIndex = wrongPartnerUsedIndex;
		}

		public int getEndRequestedIndex()
		{
			return this.endRequestedIndex;
		}
		public void setEndRequestedIndex(int endRequestedIndex)
		{
			this.endRequestedIndex = endRequestedIndex;
		}
		
		/**
		 * Back follows the previous link. Any other direction goes to the next statement, or to
		 * the finish target when this is the last statement (next is -1).
		 */
		public void GoToNext(State state)
		{	
			if (state.getLastNavigationDirection() == DirectNavigationDirection.Back)
			{
				state.setActionIndex(getPreviousInterrogationIndex());
			}
			else
			{
				state.setActionIndex(getNextInterrogationIndex() >= 0 ? getNextInterrogationIndex()
						                                              : getInterrogationFinishIndex());
			}
		}
		
		/**
		 * Each time after the first, the State is restored from this statement's snapshot when the
		 * statement begins.
		 */
		public void Begin(State state) throws CaseParseException
		{
			super.Begin(state);
			
			nextIndexSet = false;
			
			// RestoreCachedState runs before the snapshot is taken or applied, so the first
			// snapshot captures the state after that restore.
			state.RestoreCachedState();
			if (cachedState == null)
			{
				cachedState = state.CreateCachedState();
			}
			else
			{
				state.RestoreFromState(cachedState);
			}
			
			// When the statement is reached by Back or Forward navigation, the dialog is finished
			// at once and the direction is cleared, so the next statement is not affected by it.
			if (state.getLastNavigationDirection() != DirectNavigationDirection.None)
			{
				this.dialog.Finish();
				state.setLastNavigationDirection(DirectNavigationDirection.None);
			}
		}
		
		/**
		 * After the dialog finishes, and only if no callback has chosen a jump, moves to the next
		 * statement or, for the last statement, to the finish target. For example, next -1 and
		 * finish 6 set the index to 6.
		 */
		public void Update(GameContainer gc, int delta)
		{
			super.Update(gc, delta);
			
			if (getIsFinished() && (nextIndexSet == false))
			{
				int nextIndex = -1;
				
				if (getNextInterrogationIndex() >= 0)
				{
					nextIndex = getNextInterrogationIndex();
				}
				else if (getInterrogationFinishIndex() >= 0)
				{
					nextIndex = getInterrogationFinishIndex();
				}
				else
				{
					// Reached only if EndInterrogationRepeat never linked this statement.
					throw new IllegalStateException("At least one of NextInterrogationIndex and InterrogationFinishIndex must be set.");
				}
				
				state.setActionIndex(nextIndex);
				nextIndexSet = true;
			}
		}
		
		public void Draw(GameContainer gc, Graphics g) throws SlickException
		{
			super.Draw(gc, g);
		}
		
		/**
		 * Clears the jump flag so the next run can choose a target again, and calls CacheState on
		 * the State.
		 */
		public void Reset()
		{
			super.Reset();
			
			nextIndexSet = false;
			state.CacheState();
		}
		
		/**
		 * Handles direct navigation from the dialog: Back jumps to the previous statement and
		 * Forward to the next. The direction is stored so that the target statement's Begin
		 * finishes its own dialog at once.
		 */
		public void OnDialogDirectlyNavigated(Dialog sender, DirectNavigationDirection direction)
		{
			// Callbacks may come from other dialogs; this action acts only on events from its own
			// dialog, and every callback below uses the same check.
			if (sender != this.dialog)
			{
				return;
			}
			
			if (direction == DirectNavigationDirection.Back)
			{
				// The first statement has no previous link, so navigating back from it is treated
				// as a state error.
				if (getPreviousInterrogationIndex() < 0)
				{
					throw new IllegalStateException("Cannot navigate back when there is nowhere to navigate back to.");
				}
				
				state.setActionIndex(getPreviousInterrogationIndex());
				nextIndexSet = true;
				
				setIsFinished(true);
			}
			else if (direction == DirectNavigationDirection.Forward)
			{
				state.setActionIndex(getNextInterrogationIndex());
				nextIndexSet = true;
				
				setIsFinished(true);
			}
			
			// Stored for every direction, so a None event also clears any direction stored
			// earlier.
			state.setLastNavigationDirection(direction);
		}
		
		/**
		 * Jumps to the BeginPressForInfoAction registered by BeginPressForInfo.
		 */
		public void OnDialogPressForInfoClicked(Dialog sender)
		{
			if (sender != this.dialog)
			{
				return;
			}
			
			state.setActionIndex(getPressForInfoIndex());
			nextIndexSet = true;
			
			setIsFinished(true);
		}
		
		public void OnDialogEvidencePresented(Dialog sender, String evidenceId)
		{
			if (sender != this.dialog)
			{
				return;
			}
			
			// Evidence with a branch on this statement jumps to that branch. Any other id falls
			// back to the shared wrong-evidence block, for example position 8 in the
			// EndInterrogationRepeat example.
			if (getEvidencePresentedIndexes().containsKey(evidenceId))
			{
				state.setActionIndex(getEvidencePresentedIndexes().get(evidenceId));
			}
			else
			{
				state.setActionIndex(getWrongEvidencePresentedIndex());
			}
			
			nextIndexSet = true;
			
			setIsFinished(true);
		}
		
		public void OnDialogUsePartner(Dialog sender)
		{	
			if (sender != this.dialog)
			{
				return;
			}
			
			// Uses the partner currently selected in the case's partner manager as the key; a
			// partner without a branch falls back to the shared wrong-partner block.
			if (getPartnerUsedIndexes().containsKey(Case.getInstance().getPartnerManager().GetCurrentPartnerId()))
			{
				state.setActionIndex(getPartnerUsedIndexes().get(Case.getInstance().getPartnerManager().GetCurrentPartnerId()));
			}
			else
			{
				state.setActionIndex(getWrongPartnerUsedIndex());
			}
			
			nextIndexSet = true;
			
			setIsFinished(true);
		}
		
		public void OnDialogEndRequested(Dialog sender)
		{
			if (sender != this.dialog)
			{
				return;
			}
			
			// Jumps to the begin marker of the shared end-requested block, as set by
			// EndInterrogationRepeat.
			state.setActionIndex(getEndRequestedIndex());
			nextIndexSet = true;
			
			setIsFinished(true);
		}
		
		public void SaveToXml(CaseXmlWriter cxw) throws IOException
		{
			cxw.StartElement("ShowInterrogationAction");
			SaveToXmlCore(cxw);
			cxw.EndElement();
		}
		
		/**
		 * Writes the two branch maps as Entry lists, then the optional condition flag, then seven
		 * positions. LoadFromXmlCore reads them in the same order, so both methods must change
		 * together.
		 */
		protected void SaveToXmlCore(CaseXmlWriter cxw) throws IOException
		{
			super.SaveToXmlCore(cxw);
			
			cxw.StartElement("EvidencePresentedIndexes");
			// HashMap key order is unspecified, so entries may be written in any order; reading
			// puts them back into a map, so their order does not matter.
			String[] evidenceIds = this.evidencePresentedIndexes.keySet().toArray(new String[0]);
			String evidenceId;
			for (int i = 0; i < evidenceIds.length; i++)
			{
				cxw.StartElement("Entry");
				
				evidenceId = evidenceIds[i];
				cxw.WriteTextElement("EvidenceId", evidenceId);
				cxw.WriteIntElement("Index", evidencePresentedIndexes.get(evidenceId));
				
				cxw.EndElement();
			}
			cxw.EndElement();
			
			cxw.StartElement("PartnerUsedIndexes");
			String[] partnerIds = this.partnerUsedIndexes.keySet().toArray(new String[0]);
			String partnerId;
			for (int i = 0; i < partnerIds.length; i++)
			{
				cxw.StartElement("Entry");
				
				partnerId = partnerIds[i];
				cxw.WriteTextElement("PartnerId", partnerId);
				cxw.WriteIntElement("Index", partnerUsedIndexes.get(partnerId));
				
				cxw.EndElement();
			}
			cxw.EndElement();
			
			// Omitted when null; when reading, a missing element leaves the flag null.
			if (conditionFlag != null)
			{
				cxw.WriteTextElement("ConditionFlag", conditionFlag);
			}
			cxw.WriteIntElement("PreviousInterrogationIndex", previousInterrogationIndex);
			cxw.WriteIntElement("NextInterrogationIndex", nextInterrogationIndex);
			cxw.WriteIntElement("InterrogationFinishIndex", interrogationFinishIndex);
			cxw.WriteIntElement("PressForInfoIndex", pressForInfoIndex);
			cxw.WriteIntElement("WrongEvidencePresentedIndex", wrongEvidencePresentedIndex);
			cxw.WriteIntElement("WrongPartnerUsedIndex", wrongPartnerUsedIndex);
			cxw.WriteIntElement("EndRequestedIndex", endRequestedIndex);
		}
		
		/**
		 * Used only for loading. The maps are created here because the no-argument constructor
		 * does not create them, and LoadFromXmlCore fills them.
		 */
		private ShowInterrogationAction(CaseXmlReader cxr)
		{
			super();
			
			this.evidencePresentedIndexes = new HashMap<String, Integer>();
			this.partnerUsedIndexes = new HashMap<String, Integer>();
			
			cxr.StartElement("ShowInterrogationAction");
			LoadFromXmlCore(cxr);
			cxr.EndElement();
		}
		
		protected void LoadFromXmlCore(CaseXmlReader cxr)
		{
			super.LoadFromXmlCore(cxr);
			
			String evidenceId;
			int index;
			cxr.StartElement("EvidencePresentedIndexes");
			cxr.StartList("Entry");
			while (cxr.MoveToNextListItem())
			{
				evidenceId = cxr.ReadTextElement("EvidenceId");
				index = cxr.ReadIntElement("Index");
				
				evidencePresentedIndexes.put(evidenceId, index);
			}
			cxr.EndElement();
			
			String partnerId;
			cxr.StartElement("PartnerUsedIndexes");
			cxr.StartList("Entry");
			while (cxr.MoveToNextListItem())
			{
				partnerId = cxr.ReadTextElement("PartnerId");
				index = cxr.ReadIntElement("Index");
				
				partnerUsedIndexes.put(partnerId, index);
			}
			cxr.EndElement();
			
			if (cxr.ElementExists("ConditionFlag"))
			{
				conditionFlag = cxr.ReadTextElement("ConditionFlag");
			}
			
			previousInterrogationIndex = cxr.ReadIntElement("PreviousInterrogationIndex");
			nextInterrogationIndex = cxr.ReadIntElement("NextInterrogationIndex");
			interrogationFinishIndex = cxr.ReadIntElement("InterrogationFinishIndex");
			pressForInfoIndex = cxr.ReadIntElement("PressForInfoIndex");
			wrongEvidencePresentedIndex = cxr.ReadIntElement("WrongEvidencePresentedIndex");
			wrongPartnerUsedIndex = cxr.ReadIntElement("WrongPartnerUsedIndex");
			endRequestedIndex = cxr.ReadIntElement("EndRequestedIndex");
		}
	}
	
	/**
	 * A statement that reports passive through getIsPassive. It shares all linking and navigation
	 * with ShowInterrogationAction and differs only in that flag and in its XML element name.
	 */
	protected class ShowPassiveInterrogationAction extends ShowInterrogationAction
	{
		public ShowPassiveInterrogationAction(CharacterPosition speakerPosition, String rawDialog, String filePath) throws CaseParseException
		{
			super(null, speakerPosition, rawDialog, filePath);
		}
		
		public ShowPassiveInterrogationAction(String conditionFlag, CharacterPosition speakerPosition, String rawDialog, String filePath) throws CaseParseException
		{
			super(conditionFlag, speakerPosition, rawDialog, filePath);
		}
		
		protected boolean getIsPassive()
		{
			return true;
		}
		
		public void SaveToXml(CaseXmlWriter cxw) throws IOException
		{
			cxw.StartElement("ShowPassiveInterrogationAction");
			SaveToXmlCore(cxw);
			cxw.EndElement();
		}
		
		/**
		 * Like the parent's reading constructor, it creates the maps before LoadFromXmlCore fills
		 * them, but it reads its own element name.
		 */
		private ShowPassiveInterrogationAction(CaseXmlReader cxr)
		{
			super();
			
			this.evidencePresentedIndexes = new HashMap<String, Integer>();
			this.partnerUsedIndexes = new HashMap<String, Integer>();
			
			cxr.StartElement("ShowPassiveInterrogationAction");
			LoadFromXmlCore(cxr);
			cxr.EndElement();
		}
	}
	
	/**
	 * Marker with no effect of its own; its list position is the jump target used by a statement's
	 * press-for-info callback.
	 */
	protected class BeginPressForInfoAction extends SingleAction
	{
		public BeginPressForInfoAction()
		{
			super();
		}

		public void Execute(State state)
		{
			
		}

		public void SaveToXml(CaseXmlWriter cxw) throws IOException
		{
			cxw.StartElement("BeginPressForInfoAction");
			cxw.EndElement();
		}
		
		private BeginPressForInfoAction(CaseXmlReader cxr)
		{
			super();
			
			cxr.StartElement("BeginPressForInfoAction");
			cxr.EndElement();
		}
	}
	
	/**
	 * Last action of a press-for-info branch. It jumps to the EndShowInterrogationBranchesAction
	 * recorded by EndShowInterrogationBranches, or to -1 if that method was never called after the
	 * branch.
	 */
	protected class EndPressForInfoAction extends SingleAction
	{
		private int nextDialogIndex;
		
		public EndPressForInfoAction()
		{
			super();
			
			nextDialogIndex = -1;
		}
		
		public int getNextDialogIndex()
		{
			return this.nextDialogIndex;
		}
		public void setNextDialogIndex(int nextDialogIndex)
		{
			this.nextDialogIndex = nextDialogIndex;
		}
		
		public void Execute(State state)
		{
			state.setActionIndex(getNextDialogIndex());
		}

		public void SaveToXml(CaseXmlWriter cxw) throws IOException
		{
			cxw.StartElement("EndPressForInfoAction");
			cxw.WriteIntElement("NextDialogIndex", nextDialogIndex);
			cxw.EndElement();
		}
		
		private EndPressForInfoAction(CaseXmlReader cxr)
		{
			super();
			
			cxr.StartElement("EndPressForInfoAction");
			nextDialogIndex = cxr.ReadIntElement("NextDialogIndex");
			cxr.EndElement();
		}
	}
	
	/**
	 * Marker whose position is stored in a statement's evidence map as the start of the branch.
	 */
	protected class BeginPresentEvidenceAction extends SingleAction
	{
		public BeginPresentEvidenceAction()
		{
			super();
		}

		public void Execute(State state)
		{
			
		}

		public void SaveToXml(CaseXmlWriter cxw) throws IOException
		{
			cxw.StartElement("BeginPresentEvidenceAction");
			cxw.EndElement();
		}
		
		private BeginPresentEvidenceAction(CaseXmlReader cxr)
		{
			super();
			
			cxr.StartElement("BeginPresentEvidenceAction");
			cxr.EndElement();
		}
	}
	
	/**
	 * Ends an evidence branch by jumping to the position written in by
	 * EndShowInterrogationBranches.
	 */
	protected class EndPresentEvidenceAction extends SingleAction
	{
		private int nextDialogIndex;
		
		public EndPresentEvidenceAction()
		{
			super();
			
			nextDialogIndex = -1;
		}
		
		public int getNextDialogIndex()
		{
			return this.nextDialogIndex;
		}
		public void setNextDialogIndex(int nextDialogIndex)
		{
			this.nextDialogIndex = nextDialogIndex;
		}
		
		public void Execute(State state)
		{
			state.setActionIndex(getNextDialogIndex());
		}

		public void SaveToXml(CaseXmlWriter cxw) throws IOException
		{
			cxw.StartElement("EndPresentEvidenceAction");
			cxw.WriteIntElement("NextDialogIndex", nextDialogIndex);
			cxw.EndElement();
		}
		
		private EndPresentEvidenceAction(CaseXmlReader cxr)
		{
			super();
			
			cxr.StartElement("EndPresentEvidenceAction");
			nextDialogIndex = cxr.ReadIntElement("NextDialogIndex");
			cxr.EndElement();
		}
	}
	
	/**
	 * Marker whose position is stored in a statement's partner map as the start of the branch.
	 */
	protected class BeginUsePartnerAction extends SingleAction
	{
		public BeginUsePartnerAction()
		{
			super();
		}

		public void Execute(State state)
		{
			
		}

		public void SaveToXml(CaseXmlWriter cxw) throws IOException
		{
			cxw.StartElement("BeginUsePartnerAction");
			cxw.EndElement();
		}
		
		private BeginUsePartnerAction(CaseXmlReader cxr)
		{
			super();
			
			cxr.StartElement("BeginUsePartnerAction");
			cxr.EndElement();
		}
	}
	
	/**
	 * Ends a partner branch by jumping to the position written in by EndShowInterrogationBranches.
	 */
	protected class EndUsePartnerAction extends SingleAction
	{
		private int nextDialogIndex;
		
		public EndUsePartnerAction()
		{
			super();
			
			nextDialogIndex = -1;
		}
		
		public int getNextDialogIndex()
		{
			return this.nextDialogIndex;
		}
		public void setNextDialogIndex(int nextDialogIndex)
		{
			this.nextDialogIndex = nextDialogIndex;
		}
		
		public void Execute(State state)
		{
			state.setActionIndex(getNextDialogIndex());
		}

		public void SaveToXml(CaseXmlWriter cxw) throws IOException
		{
			cxw.StartElement("EndUsePartnerAction");
			cxw.WriteIntElement("NextDialogIndex", nextDialogIndex);
			cxw.EndElement();
		}
		
		private EndUsePartnerAction(CaseXmlReader cxr)
		{
			super();
			
			cxr.StartElement("EndUsePartnerAction");
			nextDialogIndex = cxr.ReadIntElement("NextDialogIndex");
			cxr.EndElement();
		}
	}
	
	/**
	 * Marker placed after a statement's branches. Branch ends and the last statement's finish
	 * target point at it, and it does nothing when run.
	 */
	protected class EndShowInterrogationBranchesAction extends SingleAction
	{
		public EndShowInterrogationBranchesAction()
		{
			super();
		}

		public void Execute(State state)
		{
			
		}

		public void SaveToXml(CaseXmlWriter cxw) throws IOException
		{
			cxw.StartElement("EndShowInterrogationBranchesAction");
			cxw.EndElement();
		}
		
		private EndShowInterrogationBranchesAction(CaseXmlReader cxr)
		{
			super();
			
			cxr.StartElement("EndShowInterrogationBranchesAction");
			cxr.EndElement();
		}
	}
	
	/**
	 * Leaves the loop by jumping to the position after the EndInterrogationRepeatAction, as set by
	 * EndInterrogationRepeat.
	 */
	protected class ExitInterrogationRepeatAction extends SingleAction
	{
		private int afterEndInterrogationRepeatIndex;
		
		public ExitInterrogationRepeatAction()
		{
			super();
			
			afterEndInterrogationRepeatIndex = -1;
		}
		
		public int getAfterEndInterrogationRepeatIndex()
		{
			return this.afterEndInterrogationRepeatIndex;
		}
		public void setAfterEndInterrogationRepeatIndex(int afterEndInterrogationRepeatIndex)
		{
			this.afterEndInterrogationRepeatIndex = afterEndInterrogationRepeatIndex;
		}
		
		public void Execute(State state)
		{
			state.setActionIndex(getAfterEndInterrogationRepeatIndex());
		}

		public void SaveToXml(CaseXmlWriter cxw) throws IOException
		{
			cxw.StartElement("ExitInterrogationRepeatAction");
			cxw.WriteIntElement("AfterEndInterrogationRepeatIndex", afterEndInterrogationRepeatIndex);
			cxw.EndElement();
		}
		
		private ExitInterrogationRepeatAction(CaseXmlReader cxr)
		{
			super();
			
			cxr.StartElement("ExitInterrogationRepeatAction");
			afterEndInterrogationRepeatIndex = cxr.ReadIntElement("AfterEndInterrogationRepeatIndex");
			cxr.EndElement();
		}
	}
	
	/**
	 * Placed right before the wrong-partner block, so normal flow jumps to the block's end marker
	 * instead of running the block.
	 */
	protected class SkipWrongPartnerUsedAction extends SingleAction
	{
		private int afterWrongPartnerUsedIndex;
		
		public SkipWrongPartnerUsedAction()
		{
			super();
			
			afterWrongPartnerUsedIndex = -1;
		}
		
		public int getAfterWrongPartnerUsedIndex()
		{
			return this.afterWrongPartnerUsedIndex;
		}
		public void setAfterWrongPartnerUsedIndex(int afterWrongPartnerUsedIndex)
		{
			this.afterWrongPartnerUsedIndex = afterWrongPartnerUsedIndex;
		}
		
		public void Execute(State state)
		{
			state.setActionIndex(getAfterWrongPartnerUsedIndex());
		}
		
		public void SaveToXml(CaseXmlWriter cxw) throws IOException
		{
			cxw.StartElement("SkipWrongPartnerUsedAction");
			cxw.WriteIntElement("AfterWrongPartnerUsedIndex", afterWrongPartnerUsedIndex);
			cxw.EndElement();
		}
		
		private SkipWrongPartnerUsedAction(CaseXmlReader cxr)
		{
			super();
			
			cxr.StartElement("SkipWrongPartnerUsedAction");
			afterWrongPartnerUsedIndex = cxr.ReadIntElement("AfterWrongPartnerUsedIndex");
			cxr.EndElement();
		}
	}
	
	/**
	 * Start of the wrong-partner block, reached by a jump from a statement. It calls
	 * CachePreviousActionIndex on the State, and the end marker's RestoreActionIndexFromCache is
	 * its counterpart.
	 */
	protected class BeginWrongPartnerUsedAction extends SingleAction
	{
		public BeginWrongPartnerUsedAction()
		{
			super();
		}
		
		public void Execute(State state)
		{
			state.CachePreviousActionIndex();
		}
		
		public void SaveToXml(CaseXmlWriter cxw) throws IOException
		{
			cxw.StartElement("BeginWrongPartnerUsedAction");
			cxw.EndElement();
		}
		
		private BeginWrongPartnerUsedAction(CaseXmlReader cxr)
		{
			super();
			
			cxr.StartElement("BeginWrongPartnerUsedAction");
			cxr.EndElement();
		}
	}
	
	/**
	 * End of the wrong-partner block; it calls RestoreActionIndexFromCache to use the index cached
	 * when the block began.
	 */
	protected class EndWrongPartnerUsedAction extends SingleAction
	{
		public EndWrongPartnerUsedAction()
		{
			super();
		}
		
		public void Execute(State state)
		{
			state.RestoreActionIndexFromCache();
		}
		
		public void SaveToXml(CaseXmlWriter cxw) throws IOException
		{
			cxw.StartElement("EndWrongPartnerUsedAction");
			cxw.EndElement();
		}
		
		private EndWrongPartnerUsedAction(CaseXmlReader cxr)
		{
			super();
			
			cxr.StartElement("EndWrongPartnerUsedAction");
			cxr.EndElement();
		}
	}
	
	/**
	 * Closes the loop by jumping back to BeginInterrogationRepeatAction, whose Execute then
	 * restores the snapshot taken on the first pass.
	 */
	protected class EndInterrogationRepeatAction extends SingleAction
	{
		private int beginInterrogationRepeatIndex;
		
		public EndInterrogationRepeatAction()
		{
			super();
			
			beginInterrogationRepeatIndex = -1;
		}

		public int getBeginInterrogationRepeatIndex()
		{
			return this.beginInterrogationRepeatIndex;
		}
		public void setBeginInterrogationRepeatIndex(int beginInterrogationRepeatIndex)
		{
			this.beginInterrogationRepeatIndex = beginInterrogationRepeatIndex;
		}
		
		public void Execute(State state)
		{
			state.setActionIndex(getBeginInterrogationRepeatIndex());
		}
		
		public void SaveToXml(CaseXmlWriter cxw) throws IOException
		{
			cxw.StartElement("EndInterrogationRepeatAction");
			cxw.WriteIntElement("BeginInterrogationRepeatIndex", beginInterrogationRepeatIndex);
			cxw.EndElement();
		}
		
		private EndInterrogationRepeatAction(CaseXmlReader cxr)
		{
			super();
			
			cxr.StartElement("EndInterrogationRepeatAction");
			beginInterrogationRepeatIndex = cxr.ReadIntElement("BeginInterrogationRepeatIndex");
			cxr.EndElement();
		}
	}
}
