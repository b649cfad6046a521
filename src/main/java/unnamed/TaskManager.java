/*
 * Keeps the player's held tasks as TaskEntry objects in tasks, plus a 512-bit record of completed
 * task indices in completedBits, and runs the talk with a Guardian as a small state machine.
 * startTask picks a task through findTask, shows its accept or submit text and sets state 0 or 6.
 * Repeated updateState calls then advance through states 0 to 3 to accept, or 6 to 9 to submit, or
 * branch to a failure path. finishTask closes the talk, then either restarts or resets, and resets
 * KeyQueue. addProgress feeds item counts into the held entries, which isComplete and paint read.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Singleton that runs the task dialog with one Guardian. world must be assigned before startTask
 * or updateState is called.
 */
public final class TaskManager {
   private static TaskManager instance;
   public GameWorld world;
   private Guardian owner;
   /**
    * Holds TaskEntry objects. acceptTask clears it before adding, so right after an accept it
    * holds exactly that one entry.
    */
   public Vector tasks;
   /**
    * Task the running dialog is about; while it is null, updateState does nothing.
    */
   private ObjectDef currentTask;
   // 0-5: accepting a task, 6-10: submitting a task
   private int state;
   private StringBuffer textBuffer = new StringBuffer();
   public boolean taskOnOffer;
   // One bit per task index
   public byte[] completedBits = new byte[64];

   public static TaskManager getInstance() {
      if(instance == null) {
         instance = new TaskManager();
      }

      return instance;
   }

   private TaskManager() {
      this.tasks = new Vector(500);
   }

   /**
    * Refuses, only printing, while state is 1, 2, 3 or 9, when no task fits the guardian, or when
    * the chosen task's bit is already set. A task already held leads to the submit text and state
    * 6; any other task leads to the accept text and state 0.
    */
   public final void startTask(Guardian guardian) {
      this.owner = guardian;
      this.currentTask = this.findTask(this.owner);
      if(this.state == 3 || this.state == 1 || this.state == 2 || this.state == 9 || this.currentTask == null || this.isBitSet(this.currentTask.getIndex())) {
         System.out.print(new StringBuffer().append("task://////////////////").append(this.currentTask).toString());
      } else {
         if(!this.hasTaskWithId(this.currentTask.getIndex())) {
            this.world.showMessage(this.currentTask.getIndex(), this.owner.template.name, this.currentTask.getAcceptText(), 1);
            this.state = 0;
         } else {
            this.world.showMessage(this.currentTask.getIndex(), this.owner.template.name, this.currentTask.getSubmitText(), 1);
            this.state = 6;
         }
      }
   }

   /**
    * Advances at most one step per call, so it must run repeatedly, for instance once per frame.
    * States 1 and 7 only pass on to 2 and 8 at the next call.
    */
   public final void updateState() {
      if(this.currentTask == null) {
         return;
      }

      switch(this.state) {
      case 0:
         if(this.world.isMessageFinished()) {
            this.state = 1;
         }

         System.out.println("Task get Dialog");
         return;
      case 1:
         this.state = 2;
         return;
      case 2: {
         int errorCode = 0;
         boolean full;
         // With four or more held tasks the check fails with code 4: the message is shown and
         // finishTask(false) closes the dialog, which resets state to 0.
         if(this.tasks.size() >= 4) {
            full = true;
         } else {
            full = false;
         }

         if(full) {
            errorCode = 4;
         }

         switch(errorCode) {
         case 0:
            this.state = 3;
            return;
         default:
            if(errorCode == 4) {
               this.showMessage("任务数已满。", 15, 16768339, 16768339);
            }

            this.state = 4;
            this.finishTask(false);
            System.out.println(new StringBuffer().append("任务验证失败，错误代码：").append(errorCode).toString());
            return;
         }
      }
      case 3:
         System.out.println("接受任务验证通过 ！");
         if(this.currentTask != null) {
            this.acceptTask(this.currentTask);
            this.world.refreshCreatures();
         }

         // No restart: startTask refuses state 3, and the giver's next task waits for the next talk.
         this.finishTask(false);
         return;
      case 4:
         this.finishTask(true);
         System.out.println("接受任务验证失败 ！");
         return;
      case 5:
         this.finishTask(true);
         return;
      case 6:
         if(this.world.isMessageFinished()) {
            this.state = 7;
         }

         System.out.println("Task apply Dialog");
         return;
      case 7:
         this.state = 8;
         return;
      case 8: {
         int errorCode = 0;
         // Code 3 when bit 511, the top bit of the last byte, is set. That byte is then negative,
         // say -128, and -128 >> 7 is -1, so the & 1 still yields 1.
         if((this.completedBits[this.completedBits.length - 1] >> 7 & 1) == 1) {
            errorCode = 3;
         }

         // On success the guardian's talk ends now, and the next call, in state 9, performs the
         // hand-in.
         if(errorCode == 0) {
            this.state = 9;
            if(this.owner != null) {
               this.owner.endTalk();
            }

            return;
         }

         if(errorCode == 5) {
            this.showMessage("包裹栏已满，请先清理。", 15, 16768339, 16768339);
         }

         this.state = 10;
         this.finishTask(false);
         System.out.println(new StringBuffer().append("任务验证失败，错误代码：").append(errorCode).toString());
         return;
      }
      case 9:
         System.out.println("提交任务验证通过 ！");
         // The world is told while the entry is still held. Then the entry is dropped and its
         // index bit is set, so startTask and evaluateTask skip this task afterwards.
         if(this.currentTask != null) {
            this.world.onTaskCompleted(this.currentTask);
            this.removeTask(this.currentTask);
            this.setBit(this.currentTask.getIndex());
            this.finishTask(false);
            this.world.refreshCreatures();
            return;
         }

         this.finishTask(true);
         return;
      case 10:
         this.finishTask(true);
         System.out.println("提交任务验证失败 ！");
         return;
      case 18:
         int score;
         // Score 0 sends the flow back to state 1, score 1 closes the dialog, and any other score
         // leaves state 18 for the next call.
         if((score = this.world.getScore()) == 0) {
            this.state = 1;
            return;
         }

         if(score == 1) {
            this.finishTask(false);
            return;
         }
         break;
      default:
         break;
      }
   }

   private void showMessage(String text, int duration, int color, int outlineColor) {
      this.world.showText(text, 15, 16768339, 16768339);
   }

   public final void paint(Graphics g) {
      int count = this.tasks.size();

      for(int i = 0; i < count; ++i) {
         TaskEntry entry = (TaskEntry)this.tasks.elementAt(i);
         ObjectDef task;
         // Every drawn entry uses the same position, so with several kind 1 or 2 entries, later
         // ones draw over earlier ones.
         if((task = entry.task).kind == 2 || task.kind == 1) {
            g.setColor(16777215);
            // Deleting up to capacity() empties the buffer, because StringBuffer.delete caps the
            // end at the current length.
            this.textBuffer.delete(0, this.textBuffer.capacity());
            // Only the first requirement is drawn: name, progress[0] and target requiredCounts[0].
            this.textBuffer.append(task.loadRequiredItemNames()[0]).append(":").append(entry.progress[0]).append("/").append(task.requiredCounts[0]);
            g.drawString(this.textBuffer.toString(), 10, 20, 0);
         }
      }

   }

   /**
    * Empties the held tasks and all 512 completion bits; owner, currentTask and state are left as
    * they are.
    */
   public final void clearTasks() {
      this.tasks.removeAllElements();

      for(int i = 0; i < this.completedBits.length; ++i) {
         this.completedBits[i] = 0;
      }

   }

   /**
    * Returns 2 or 8 when the creature matches a held task (complete or not). Returns 1 when a task
    * can be offered, which also sets taskOnOffer, and 0 otherwise. The first qualifying candidate
    * decides, even when it returns 0.
    */
   public final int evaluateTask(Creature creature) {
      int count = this.tasks.size();

      for(int i = 0; i < count; ++i) {
         TaskEntry entry = (TaskEntry)this.tasks.elementAt(i);
         if(entry.isSubmitNpc(creature)) {
            return entry.isComplete()?2:8;
         }
      }

      Vector candidates = creature.taskDefs;
      count = candidates.size();

      for(int i = 0; i < count; ++i) {
         ObjectDef task = (ObjectDef)candidates.elementAt(i);
         // A candidate qualifies when the creature offers it and it is neither completed nor held.
         if(task.isOfferedBy(creature) && !this.isBitSet(task.getIndex()) && !this.isTaskActive(task.getIndex())) {
            if(task.hasPrerequisite()) {
               if(this.isBitSet(task.getPrerequisite())) {
                  this.taskOnOffer = true;
                  return 1;
               }

               return 0;
            }

            this.taskOnOffer = true;
            return 1;
         }
      }

      return 0;
   }

   /**
    * Prefers the first held entry that is complete and submittable to this creature. Otherwise it
    * returns the first candidate from collectCandidates whose prerequisite is absent or completed,
    * or null if there is none.
    */
   private ObjectDef findTask(Creature creature) {
      Vector completed = new Vector(500);
      int count = this.tasks.size();

      TaskEntry entry;
      for(int i = 0; i < count; ++i) {
         entry = (TaskEntry)this.tasks.elementAt(i);
         if(entry.isComplete() && entry.isSubmitNpc(creature)) {
            completed.addElement(entry);
         }
      }

      if(0 < completed.size()) {
         entry = (TaskEntry)completed.elementAt(0);
         return entry.task;
      } else {
         Vector candidates = this.collectCandidates(creature);

         for(int i = 0; i < candidates.size(); ++i) {
            ObjectDef task;
            // This amounts to: no prerequisite, or its prerequisite bit is already set.
            if(!(task = (ObjectDef)candidates.elementAt(i)).hasPrerequisite() || task.hasPrerequisite() && this.isBitSet(task.getPrerequisite())) {
               return task;
            }
         }

         return null;
      }
   }

   /**
    * With restart true and a task still available from the owner, startTask runs again, and it
    * proceeds because states 4, 5 and 10 are outside its refused set. Otherwise the talk ends and
    * currentTask, owner and state are reset, so updateState goes idle. KeyQueue is reset on both
    * paths.
    */
   private void finishTask(boolean restart) {
      if(restart && this.canStart(this.owner)) {
         this.startTask(this.owner);
         if(this.owner != null) {
            this.owner.endTalk();
         }
      } else {
         if(this.owner != null) {
            this.owner.endTalk();
         }

         this.currentTask = null;
         this.owner = null;
         this.state = 0;
      }

      KeyQueue.getInstance().reset();
   }

   /**
    * Returns 0 without any change when four or more tasks are held. Otherwise it replaces the
    * whole list with the new entry, makes it current and notifies the world before marking the
    * prerequisite bits.
    */
   private int acceptTask(ObjectDef task) {
      if(this.tasks.size() >= 4) {
         return 0;
      } else {
         TaskEntry entry = new TaskEntry(task);
         this.tasks.removeAllElements();
         this.tasks.addElement(entry);
         this.currentTask = task;
         this.world.onTaskAccepted(this.currentTask);

         // Sets bits 0 through getPrerequisite() inclusive. For example, prerequisite 5 marks indices 0 to 5 as
         // complete.
         for(int i = 0; i < task.getPrerequisite() + 1; ++i) {
            this.setBit(i);
         }

         return 1;
      }
   }

   /**
    * Matches by reference rather than by index and removes only the first match.
    */
   private void removeTask(ObjectDef task) {
      int count = this.tasks.size();

      for(int i = 0; i < count; ++i) {
         TaskEntry entry;
         if((entry = (TaskEntry)this.tasks.elementAt(i)).task == task) {
            this.tasks.removeElement(entry);
            return;
         }
      }

   }

   /**
    * Matches held entries by task index, giving the same answer as isTaskActive.
    */
   private boolean hasTaskWithId(int index) {
      Enumeration elements = this.tasks.elements();

      TaskEntry entry;
      do {
         if(!elements.hasMoreElements()) {
            return false;
         }
      } while(index != (entry = (TaskEntry)elements.nextElement()).task.getIndex());

      return true;
   }

   public final boolean canStart(Creature creature) {
      return creature == null?false:this.findTask(creature) != null;
   }

   /**
    * Uses the same filter as evaluateTask's candidate check and keeps the creature's order;
    * prerequisites are checked later, in findTask.
    */
   private Vector collectCandidates(Creature creature) {
      Vector result = new Vector(500);
      Vector taskDefs = creature.taskDefs;
      int count = taskDefs.size();

      for(int i = 0; i < count; ++i) {
         ObjectDef task;
         if((task = (ObjectDef)taskDefs.elementAt(i)).isOfferedBy(creature) && !this.isTaskActive(task.getIndex()) && !this.isBitSet(task.getIndex())) {
            result.addElement(task);
         }
      }

      return result;
   }

   private boolean isTaskActive(int index) {
      int count = this.tasks.size();

      for(int i = 0; i < count; ++i) {
         if(((TaskEntry)this.tasks.elementAt(i)).task.getIndex() == index) {
            return true;
         }
      }

      return false;
   }

   // Distributes the amount over matching tasks, each taking only what it still needs.
   public final void addProgress(int itemId, int amount) {
      int count = this.tasks.size();

      for(int i = 0; i < count; ++i) {
         TaskEntry entry = (TaskEntry)this.tasks.elementAt(i);
         int remaining = amount;
         switch(entry.task.getKind()) {
         case 0:
         default:
            break;
         case 1:
         case 2:
            if(remaining > 0) {
               for(int j = 0; j < entry.task.getRequiredItemIds().length; ++j) {
                  if(entry.task.getRequiredItemIds()[j] == itemId) {
                     short target = entry.task.requiredCounts[j];
                     if(entry.progress[j] < target) {
                        // Example: amount 5 and the first entry needs 3 more of the item, so it
                        // gets 3 and the next entry is offered the remaining 2. Because of the
                        // break, only the first slot matching itemId in an entry is filled.
                        int added = Math.min(target - entry.progress[j], remaining);
                        entry.progress[j] += added;
                        remaining -= added;
                     }
                     break;
                  }
               }
            }
         }

         // Carries the leftover to the next entry; kind 0 entries pass the whole amount on
         // unchanged.
         amount = remaining;
      }

      // Creatures are refreshed even when no counter changed.
      this.world.refreshCreatures();
   }

   /**
    * Sums the targets, not what is still missing: two held slots needing 5 and 3 of the item give
    * 8, whatever the progress.
    */
   public final int requiredTotal(int itemId) {
      int count = this.tasks.size();
      int total = 0;

      for(int i = 0; i < count; ++i) {
         TaskEntry entry = (TaskEntry)this.tasks.elementAt(i);

         for(int j = 0; j < entry.task.requiredItemIds.length; ++j) {
            if(entry.task.requiredItemIds[j] == itemId) {
               total += entry.task.requiredCounts[j];
            }
         }
      }

      return total;
   }

   /**
    * The byte index is index >> 3 and the bit index is index & 7, so index 13 reads bit 5 of byte
    * 1.
    */
   private boolean isBitSet(int index) {
      return (this.completedBits[index >> 3] >> (index & 7) & 1) == 1;
   }

   private void setBit(int index) {
      this.completedBits[index >> 3] |= 1 << (index & 7);
   }

   public final void loadTask(int taskId) {
      // Loads the task definition from /prop/task/<taskId>.xtk through ResourceManager2.
      // acceptTask then installs it as the only held task and sets its prerequisite bits.
      ObjectDef task = (ObjectDef)ResourceManager2.getInstance().loadResource(new StringBuffer().append("/prop/task/").append(taskId).append(".xtk").toString(), 51, 0);
      this.tasks.removeAllElements();
      this.acceptTask(task);
   }
}
