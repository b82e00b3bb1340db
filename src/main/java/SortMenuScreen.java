/*
 * Shows the distinct artist, album or genre names stored in ItemDatabase as selectable rows, each
 * with a matching icon. loadCategory fills the list and records which category is showing.
 * onCommand then uses that category either to open the matching tracks on screen 6 or to delete
 * them and rebuild the list. handleItem turns a row selection into that row's command, so
 * loadCategory must run before a row can do anything.
 */
import java.util.Vector;

// Lists the artists, albums or genres and opens the tracks of the chosen one
public class SortMenuScreen extends BaseScreen {
    private AppController appController;
    /**
     * -1 means no known category is loaded, and opening tracks is skipped while it holds.
     */
    private int category = -1;
    private javax.microedition.lcdui.Image artistIcon;
    private javax.microedition.lcdui.Image albumIcon;
    private javax.microedition.lcdui.Image genreIcon;
    /**
     * Icon shared by every row of the current list; it is null when the category is unknown.
     */
    private javax.microedition.lcdui.Image currentIcon = null;
    
    public SortMenuScreen(AppController controller) {
        super(false);
        this.appController = controller;
        setTitle("Сортировка"); // Sort
        setMenu(AppConfig.menuLabels);
        setSoftKeys(null, new byte[]{1});
        controller.registerScreen(this);
        // If any image fails to load, the error is printed and that icon stays null, so its rows
        // show no picture.
        try {
            artistIcon = javax.microedition.lcdui.Image.createImage("/y.png");
            albumIcon = javax.microedition.lcdui.Image.createImage("/z.png");
            genreIcon = javax.microedition.lcdui.Image.createImage("/l.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Categories 8, 9 and 11 set the title and icon. Any other value resets category to -1, yet
     * the database is still asked for names using the value passed in.
     */
    public void loadCategory(int cat) {
        this.category = cat;
        
        switch (cat) {
            case 8:
                setTitle("Артист"); // Artist
                currentIcon = artistIcon;
                break;
            case 9:
                setTitle("Альбом"); // Album
                currentIcon = albumIcon;
                break;
            case 11:
                setTitle("Жанр"); // Genre
                currentIcon = genreIcon;
                break;
            default:
                this.category = -1;
                currentIcon = null;
                break;
        }

        // Clears the old rows first so that a reload after a deletion does not list names twice.
        removeAll();
        ItemDatabase db = ItemDatabase.getInstance();
        try {
            // If this call or the loop throws, the rows added so far stay and the error is only
            // printed.
            Vector items = db.getCategoryNames(cat);
            for (int i = 0; i < items.size(); i++) {
                String itemName = (String) items.elementAt(i);
                LabelField field = new LabelField();
                field.selectable = true;
                // Links the row to the open (15) and delete (35) commands handled in onCommand.
                field.actions = new byte[][]{{15, 35}, null};
                // handleItem sends this id to onCommand when the row is picked.
                field.commandId = 15;
                field.icon = currentIcon;
                field.text = itemName;
                append(field);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db = null;
        }
    }

    public void onEvent(int eventId, Object data) {
    }

    /**
     * item is cast to LabelField before the switch, so it must be a LabelField or null for every
     * command, including Back and Exit.
     */
    public void onCommand(int cmd, Object item) {
        LabelField field = (LabelField) item;
        switch (cmd) {
            case 15: // Open the tracks of the chosen entry
                if (category != -1) {
                    ItemDatabase db = ItemDatabase.getInstance();
                    try {
                        Vector songs = db.queryItems(field.text, category);
                        // A null result shows nothing and leaves this screen current.
                        if (songs != null) {
                            Vector recordList = new Vector();
                            for (int i = 0; i < songs.size(); i++) {
                                ConfigRecord rec = new ConfigRecord();
                                ItemRecord song = (ItemRecord) songs.elementAt(i);
                                // The track's author is stored as the record's content id.
                                rec.contentId = song.author;
                                rec.path = song.path;
                                rec.title = song.title;
                                recordList.addElement(rec);
                            }
                            
                            // Example: the album row "X" with three tracks sends {0, three
                            // records, "X", 7} to screen 6. Because category here can only be 8, 9
                            // or 11, slot 3 is always filled.
                            Object[] params = new Object[4];
                            params[0] = new Integer(0);
                            params[1] = recordList;
                            params[2] = field.text;
                            
                            if (category == 8) {
                                params[3] = new Integer(6); // Artist Tracks
                            } else if (category == 9) {
                                params[3] = new Integer(7); // Album Tracks
                            } else if (category == 11) {
                                params[3] = new Integer(8); // Genre Tracks
                            }
                            
                            appController.showScreen(6, params);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        db = null;
                    }
                }
                break;

            case 35: // Delete all items of the chosen entry
                ItemDatabase db = ItemDatabase.getInstance();
                try {
                    Vector items = db.queryItems(field.text, category);
                    // A null result throws inside the try, so the error is printed and the list is
                    // not reloaded.
                    for (int i = 0; i < items.size(); i++) {
                        ItemRecord item1 = (ItemRecord) items.elementAt(i);
                        db.deleteItem(item1.path);
                    }
                    // Rebuilds the rows from the database so they match what remains after the
                    // deletions.
                    loadCategory(category); // Reload
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    db = null;
                }
                break;

            case 2: // Exit
                appController.showScreen(99);
                break;
            case 1: // Back
                // Goes straight back to the controller's list screen instead of going through
                // showScreen.
                AppController.display.setCurrent(appController.listScreen);
                break;

            default:
                // Any other command is passed to the controller along with this screen.
                appController.showScreen(cmd, this);
        }
    }

    public void handleItem(Object item) {
        LabelField field = (LabelField) item;
        // A command id of -1 marks a row with no action.
        if (field.commandId != -1) {
            onCommand(field.commandId, item);
        }
    }
}
