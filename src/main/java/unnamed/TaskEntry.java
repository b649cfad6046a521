/*
 * Pairs a task definition with one progress counter per required item and decides completion from
 * the task's kind.
 */
package unnamed;

public class TaskEntry {
   public ObjectDef task;
   public short[] progress;

   public TaskEntry(ObjectDef task) {
      this.task = task;
      // progress stays null when the task has no requiredCounts. Otherwise it has one counter per
      // target.
      if(this.task.requiredCounts != null) {
         this.progress = new short[this.task.requiredCounts.length];
      }

   }

   public final boolean isSubmitNpc(Creature creature) {
      return this.task.isSubmitNpc(creature);
   }

   public final boolean isComplete() {
      switch(this.task.getKind()) {
      case 0:
         return true;
      case 1:
      case 2:
         // Kinds 1 and 2 are complete only when every counter reaches its target: with
         // requiredCounts {5,3} and progress {5,2} the result is false. Null or empty progress
         // falls through to false.
         if(this.progress != null && this.progress.length > 0) {
            for(int i = 0; i < this.progress.length; ++i) {
               if(this.progress[i] < this.task.requiredCounts[i]) {
                  return false;
               }
            }

            return true;
         }
      default:
         return false;
      }
   }

   public TaskEntry() {
   }
}
