package beldetia.marvin.io;

import java.io.IOException;

/**
 * A molecule could not be exported.
 */
public class MolExportException extends IOException {
}
