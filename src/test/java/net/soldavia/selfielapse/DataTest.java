package net.soldavia.selfielapse;

import static net.soldavia.selfielapse.TestData.date;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.soldavia.selfielapse.db.DatabaseHelper;
import net.soldavia.selfielapse.db.Photo;
import net.soldavia.selfielapse.db.Project;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataTest {

    private DatabaseHelper db;
    private Project a;
    // Project a's dates, stored out of order; b has photos before and after all of them.
    private final Date mar = date(2020, 3, 1), jan = date(2020, 1, 1), feb = date(2020, 2, 1);

    @Before
    public void setUp() throws Exception {
        db = TestData.freshDatabase();
        TestData.project("b", 40, 30, date(2019, 12, 1), date(2020, 4, 1));
        a = TestData.project("a", 40, 30, mar, jan, feb);
    }

    private static List<Date> dates(Iterable<Photo> photos) {
        List<Date> result = new ArrayList<Date>();
        for (Photo p : photos) {
            result.add(p.getCreationDate());
        }
        return result;
    }

    private static List<Date> dates(PhotoAdapter adapter) {
        List<Photo> photos = new ArrayList<Photo>();
        for (int i = 0; i < adapter.getCount(); i++) {
            photos.add((Photo) adapter.getItem(i));
        }
        return dates(photos);
    }

    /** The adapter lists only its project's photos, by date in the asked direction, filtered by id. */
    @Test
    public void photoAdapterListsOneProjectSorted() {
        PhotoAdapter adapter = new PhotoAdapter(RuntimeEnvironment.getApplication(), a.getId(), db);
        assertEquals(asList(jan, feb, mar), dates(adapter));
        adapter.setSortAsc(false);
        adapter.updateObjects();
        assertEquals(asList(mar, feb, jan), dates(adapter));
        // The project's own collection (video order, thumbnails) is oldest first too.
        assertEquals(asList(jan, feb, mar), dates(a.getPhotos()));
        // Selection is by position; the id filter narrows the list to the given photos.
        adapter.selectItem(1);
        assertEquals(asList(feb), dates(adapter.getSelected()));
        adapter.deselectItem(1);
        assertEquals(0, adapter.getSelected().size());
        adapter.addFilterIDs(asList(((Photo) adapter.getItem(0)).getId()));
        adapter.updateObjects();
        assertEquals(asList(mar), dates(adapter));
    }

    /** The camera overlay's first and last photo, of this project only; none without photos. */
    @Test
    public void querySortedPhotoOfGivesBothEnds() throws Exception {
        assertEquals(jan, db.querySortedPhotoOf(a, true).getCreationDate());
        assertEquals(mar, db.querySortedPhotoOf(a, false).getCreationDate());
        assertNull(db.querySortedPhotoOf(TestData.project("empty", 40, 30), true));
    }
}
