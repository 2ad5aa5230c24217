package com.privalio.libs.hikari;

import java.sql.SQLException;

public interface SQLExceptionOverride {
   enum Override {
      /**
       * Continue evicting the connection from the pool.
       */
      CONTINUE_EVICT,

      /**
       * Do not evict the connection from the pool.
       */
      DO_NOT_EVICT
   }

   default Override adjudicate(SQLException sqlException) {
      return Override.CONTINUE_EVICT;
   }
}
