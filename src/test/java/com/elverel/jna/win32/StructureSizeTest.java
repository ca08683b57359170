package com.elverel.jna.win32;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.sun.jna.Native;
import org.junit.jupiter.api.Test;

/**
 * The structures keep the Win32 layout: a wrong field breaks SetInformationJobObject and
 * SetEntriesInAcl. The sizes are those of 64-bit Windows.
 */
class StructureSizeTest {

  @Test
  void structuresHaveTheWin32Sizes() {
    assumeTrue(Native.POINTER_SIZE == 8);
    assertEquals(144, new Kernel32Ext.JOBOBJECT_EXTENDED_LIMIT_INFORMATION().size());
    assertEquals(48, new AccCtrlExt.EXPLICIT_ACCESS().size());
    assertEquals(32, new AccCtrlExt.TRUSTEE().size());
    assertEquals(8, new WinNTExt.TOKEN_DEFAULT_DACL().size());
    assertEquals(6, new WinNTExt.SID_IDENTIFIER_AUTHORITY().size());
  }
}
