/*
 * Brings an opened league database up to the columns the editor needs by adding any that are
 * missing. The constructor runs three independent checks in order, all on the given connection:
 * WellaRel and MinutesPerGame on League, and Class on PlayerSeason. A failure in one is reported
 * and does not stop the rest.
 */
package com.wellarel.fastscout.stats.editor;

import com.wellarel.commons.util.UnhandledExceptionHandler;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Statement;

public class BasketballSchemaUpdater {
  
  Connection conn;
  
  public BasketballSchemaUpdater(Connection conn) {
    this.conn = conn;
    testWellaRelInteger();
    testMinutesPerGame();
    testClass();
    }
  
  /**
   * Column metadata is looked up with upper-case schema, table and column names, because H2 stores
   * unquoted identifiers in upper case; an empty result means the column is absent.
   */
  private void testWellaRelInteger() {
    ResultSet rs = null;
    Statement st = null;
    try {
      DatabaseMetaData dbm = conn.getMetaData();
      rs = dbm.getColumns(null,"PUBLIC","LEAGUE","WELLAREL");
      if (!rs.next()) {
        st = conn.createStatement();
        st.execute("ALTER TABLE League ADD COLUMN WellaRel INTEGER");
        }
      }
    catch (Exception e) {
      new UnhandledExceptionHandler().uncaughtException(e);
      }
    finally {
      // rs or st may be null when the lookup failed or the column already existed; these empty
      // catches absorb that.
      try { rs.close(); } catch (Exception e) { }
      try { st.close(); } catch (Exception e) { }
      }
    }

  private void testMinutesPerGame() {
    ResultSet rs = null;
    Statement st = null;
    try {
      DatabaseMetaData dbm = conn.getMetaData();
      rs = dbm.getColumns(null,"PUBLIC","LEAGUE","MINUTESPERGAME");
      if (!rs.next()) {
        st = conn.createStatement();
        st.execute("ALTER TABLE League ADD COLUMN MinutesPerGame INTEGER");
        }
      }
    catch (Exception e) {
      new UnhandledExceptionHandler().uncaughtException(e);
      }
    finally {
      try { rs.close(); } catch (Exception e) { }
      try { st.close(); } catch (Exception e) { }
      }
    }

  /**
   * Unlike the two League checks, this adds a VARCHAR(50) column to PlayerSeason.
   */
  private void testClass() {
    ResultSet rs = null;
    Statement st = null;
    try {
      DatabaseMetaData dbm = conn.getMetaData();
      rs = dbm.getColumns(null,"PUBLIC","PLAYERSEASON","CLASS");
      if (!rs.next()) {
        st = conn.createStatement();
        st.execute("ALTER TABLE PlayerSeason ADD COLUMN Class VARCHAR(50)");
        }
      }
    catch (Exception e) {
      new UnhandledExceptionHandler().uncaughtException(e);
      }
    finally {
      try { rs.close(); } catch (Exception e) { }
      try { st.close(); } catch (Exception e) { }
      }
    }
  }
