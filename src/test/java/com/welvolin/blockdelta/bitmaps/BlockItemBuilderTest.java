/*
 * Builds BlockItem trees with BlockItemBuilder from the mock driver buffer and the rename corpora,
 * then checks lookup by path, each item's operations and last bitmap, and each item's
 * specialisation. The last test runs ChangesExample end to end and loads the file it writes into a
 * BitmapChangesMap.
 */
package com.welvolin.blockdelta.bitmaps;

import com.welvolin.blockdelta.bitmaps.BlockItem.Specialisation;
import com.welvolin.blockdelta.bitmaps.example.ChangesExample;
import com.welvolin.blockdelta.bitmaps.mock.MockBlockChanges;
import com.welvolin.blockdelta.bitmaps.mock.MockCorpus;
import com.welvolin.blockdelta.bitmaps.operations.ChangeOperation;
import com.welvolin.blockdelta.bitmaps.operations.DeleteOperation;
import com.welvolin.blockdelta.bitmaps.operations.RenameOperation;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashSet;

import static com.welvolin.blockdelta.bitmaps.changes.ChangeBitmapTest.block;
import static com.welvolin.blockdelta.bitmaps.BitmapChangesMapTest.loc;
import static org.junit.Assert.*;

public class BlockItemBuilderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static BlockItem tree(ByteBuffer bt) throws IOException {
        // Every item in the tree is tied to a source named "C:" at offset 0.
        BlockItemBuilder builder = new BlockItemBuilder(BlockSource.source("C:", 0));
        new BlockBitmapsReader().read(builder, bt);
        return builder.root();
    }

    @Test
    public void treeOfTheDriversBuffer() throws IOException {
        BlockChanges changes = BlockChangesTest.connected(new MockBlockChanges());
        BlockItem root = tree(changes.flush(BlockChangesTest.MARKERS));
        assertEquals(new HashSet<String>(Arrays.asList("readme.txt", "data.bin", "old.tmp", "logs")), root.names());
        BlockItem app = root.get("logs/app.log");
        // A leading separator and backslashes find the same item as the plain forward-slash path.
        assertSame(app, root.get("\\logs\\app.log"));
        assertNull(root.get("logs/none.log"));
        // A missing leaf and a missing parent both give null.
        assertNull(root.get("none/app.log"));
        assertEquals("C:", app.source.name);
        assertEquals(block(16), app.last());
        // data.bin has two changes, s:2 on blocks 0 to 3 and s:3 on block 15, and last returns the
        // later one.
        assertEquals(block(15), root.get("data.bin").last());
        // The root and logs hold only child entries, while app.log holds only operations.
        assertEquals(Specialisation.ONLY_ENTRIES, root.specialisation());
        assertEquals(Specialisation.ONLY_ENTRIES, root.get("logs").specialisation());
        assertEquals(Specialisation.ONLY_OPERATIONS, app.specialisation());
        // The root carries no operations, so last is null.
        assertNull(root.last());
    }

    @Test
    public void deletesAndRenamesStayOnTheirItems() throws IOException {
        BlockItem root = tree(BufferUtils.mapFile(MockCorpus.extractChangesRenameBitmapFile()));
        RenameOperation from = (RenameOperation) root.get("new.dat").operations().get(0);
        // new.dat's "from" rename has movedTo false, and old.dat's matching "to" rename has it
        // true.
        assertFalse(from.movedTo);
        assertEquals("old.dat", from.related());
        assertTrue(((RenameOperation) root.get("old.dat").operations().get(0)).movedTo);
        BlockItem albums = root.get("albums");
        // albums has both a rename operation and child entries, so its specialisation is ANY.
        assertEquals(Specialisation.ANY, albums.specialisation());
        assertEquals("photos", ((RenameOperation) albums.operations().get(0)).related());
        assertEquals(new HashSet<String>(Arrays.asList("a.jpg", "b.jpg")), albums.names());
        assertEquals(block(1), albums.get("a.jpg").last());

        BlockItem zip = tree(MockCorpus.loadZipRenameBitmapFile());
        assertTrue(zip.get("report.doc").operations().get(0) instanceof ChangeOperation);
        // report.doc keeps its operations in stream order, the change before the delete.
        assertTrue(zip.get("report.doc").operations().get(1) instanceof DeleteOperation);
        assertEquals("report.zip.tmp", ((RenameOperation) zip.get("report.zip").operations().get(0)).related());
        assertEquals(block(0, 1), zip.get("report.zip").last());
    }

    @Test
    public void exampleStoresEachFilesLastBitmap() throws IOException {
        File out = new File(tmp.getRoot(), "changes.btc");
        // The example writes its output to the path given as its only argument.
        ChangesExample.main(new String[]{out.getPath()});
        BitmapChangesMap map = new BitmapChangesMap();
        new BitmapChangesMarshaler().load(out, map);
        // Only the four files appear, so logs itself, which has no operations, is not stored.
        assertEquals(new HashSet<String>(Arrays.asList(loc("c:/readme.txt"), loc("c:/data.bin"), loc("c:/old.tmp"),
                loc("c:/logs/app.log"))), map.locations());
        // data.bin's stored bitmap is its last change, block 15, not the blocks 0 to 3 changed
        // earlier.
        assertEquals(block(15), map.bitmap("C:/data.bin"));
    }
}
