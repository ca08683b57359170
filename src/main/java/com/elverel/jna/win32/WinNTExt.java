package com.elverel.jna.win32;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.platform.win32.BaseTSD;
import com.sun.jna.platform.win32.WinNT;

/**
 * The winnt.h structures that jna-platform's {@link WinNT} lacks. Like {@link WinNT}, this is no
 * library, so the structures can be built where the libraries cannot be loaded.
 */
public interface WinNTExt {

  /**
   * TOKEN_DEFAULT_DACL: the default DACL of a token.
   */
  @Structure.FieldOrder({"DefaultDacl"})
  class TOKEN_DEFAULT_DACL extends Structure {

    /**
     * An ACL passed by its address.
     */
    public static class ACLReference extends WinNT.ACL implements Structure.ByReference {
      public ACLReference(Pointer pointer) {
        super(pointer);
      }
    }

    public ACLReference DefaultDacl;

    public TOKEN_DEFAULT_DACL() {
    }

    /**
     * @param size The size of the buffer, which GetTokenInformation fills with the structure and
     *             the ACL it points to.
     */
    public TOKEN_DEFAULT_DACL(int size) {
      super(new Memory(size));
    }
  }

  /**
   * SID_IDENTIFIER_AUTHORITY: the six big-endian bytes of a SID's top-level authority.
   */
  @Structure.FieldOrder({"value"})
  class SID_IDENTIFIER_AUTHORITY extends Structure {
    public byte[] value = new byte[6];
  }

  /**
   * A {@link WinNT.PSID.ByReference} over a SID that Windows allocated, so that it can stand in a
   * {@link WinNT.SID_AND_ATTRIBUTES}.
   */
  class CastablePSIDByReference extends WinNT.PSID.ByReference {
    public CastablePSIDByReference(Pointer memory) {
      useMemory(memory);
      read();
    }
  }

  /**
   * JOBOBJECT_BASIC_LIMIT_INFORMATION: the basic limits of a job object.
   */
  @Structure.FieldOrder({"PerProcessUserTimeLimit", "PerJobUserTimeLimit", "LimitFlags",
      "MinimumWorkingSetSize", "MaximumWorkingSetSize", "ActiveProcessLimit", "Affinity",
      "PriorityClass", "SchedulingClass"})
  class JOBOBJECT_BASIC_LIMIT_INFORMATION extends Structure {
    public long PerProcessUserTimeLimit;
    public long PerJobUserTimeLimit;
    public int LimitFlags;
    public BaseTSD.SIZE_T MinimumWorkingSetSize;
    public BaseTSD.SIZE_T MaximumWorkingSetSize;
    public int ActiveProcessLimit;
    public BaseTSD.ULONG_PTR Affinity;
    public int PriorityClass;
    public int SchedulingClass;
  }

  /**
   * JOBOBJECT_EXTENDED_LIMIT_INFORMATION: the limits that SetInformationJobObject sets for
   * JobObjectExtendedLimitInformation (9).
   */
  @Structure.FieldOrder({"BasicLimitInformation", "IoInfo", "ProcessMemoryLimit", "JobMemoryLimit",
      "PeakProcessMemoryUsed", "PeakJobMemoryUsed"})
  class JOBOBJECT_EXTENDED_LIMIT_INFORMATION extends Structure {
    public JOBOBJECT_BASIC_LIMIT_INFORMATION BasicLimitInformation;
    public WinNT.IO_COUNTERS IoInfo;
    public BaseTSD.SIZE_T ProcessMemoryLimit;
    public BaseTSD.SIZE_T JobMemoryLimit;
    public BaseTSD.SIZE_T PeakProcessMemoryUsed;
    public BaseTSD.SIZE_T PeakJobMemoryUsed;
  }
}
