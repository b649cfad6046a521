/*
 * Loads resources one numbered section per loadSection call. Section 0 reads the data tables and
 * sections 1 to 9 load that section's images. Section 1 also reads font sizes, sections 1 and 2
 * also reach music loading, and section 10 is the only one that returns true.
 */
package unnamed;

public final class GameBootstrap
{
		public static int fontHeight;
		public static int charWidth;
		public static SoundPlayer music;
		private static String[] musicPaths = new String[] {"/res/music/01.mid", "/res/music/02.mid", "/res/music/03.mid"};

		    public static boolean loadSection(int section)
		    {
		        switch (section)
		        {
		            default:
		            	break;

		            case 10:
		                return true;

		            case 0:
		                try
		                {
		                    BattleScene.loadDesignTables();
		                    Projectile.loadData();
		                    PartCollector.loadDesignTable();
		                    Monster.loadTables();
		                    GameWorld.loadSceneTable();
		                }
		                catch (Exception exception)
		                {
		                    // A failure in any table load is printed and swallowed, so the later
		                    // tables in the list are skipped and the call still returns false.
		                    exception.printStackTrace();
		                }
		                break;
		            case 1:
		                GameCanvas canvas = GameCanvas.getInstance();
		                fontHeight = canvas.font.getHeight();
		                charWidth = canvas.font.charWidth('\u4f60');
		                // falls through
		            case 2:
		                loadMusic();
		                // falls through
		            case 3:
		            case 4:
		            case 5:
		            case 6:
		            case 7:
		            case 8:
		            case 9:
		                GameScreen.loadImages(section);
		                break;
		        }

		        return false;
		    }

		    public static void loadMusic()
		    {
		        // Sections 1 and 2 both reach here, and the null check keeps the player from being
		        // created twice.
		        if (music == null)
		        {
		            music = SoundPlayer.create(1, musicPaths);
		        }
		    }
}
