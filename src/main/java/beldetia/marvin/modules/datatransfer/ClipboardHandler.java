/*
 * Puts an image on the system clipboard through an anonymous Transferable that offers only the
 * image flavor and hands back the captured image when asked.
 */
package beldetia.marvin.modules.datatransfer;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * Puts data on the system clipboard.
 */
public final class ClipboardHandler {

    private ClipboardHandler() {
    }

    public static void putImageToClipboard(final Image image) {
        Transferable transferable = new Transferable() {

            @Override
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] {DataFlavor.imageFlavor};
            }

            @Override
            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return DataFlavor.imageFlavor.equals(flavor);
            }

            @Override
            public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
                // Any flavor other than imageFlavor is refused with UnsupportedFlavorException, as
                // the Transferable contract requires, instead of returning the image under a wrong
                // type.
                if (!isDataFlavorSupported(flavor)) {
                    throw new UnsupportedFlavorException(flavor);
                }
                return image;
            }
        };
        // The null owner means no ClipboardOwner is told when other contents replace these.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(transferable, null);
    }
}
