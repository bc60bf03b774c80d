/*
 * Checks the framework from FndFramework.getFramework: one shared instance with fixed display and
 * implementation versions, type and start-up time, whose newContext gives a fresh FndRemoteContext
 * on each call. checkLibraryVersion is exercised with a matching library, a missing one, a class
 * directory with no manifest, and a jar of a different version.
 */
package ifs.fnd.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ifs.fnd.remote.FndRemoteContext;

import org.junit.Test;

/**
 * The framework started from FndFramework.properties and its manifest versions.
 */
public class FndFrameworkTest
{
   @Test
   public void frameworkStartsWithManifestVersions()
   {
      FndFramework f = FndFramework.getFramework();
      assertSame(FndFramework.class, f.getClass());
      assertSame(f, FndFramework.getFramework());
      assertEquals("Fnd Base", f.getDisplayVersion());
      assertEquals("1.0.0", f.getImplementationVersion());
      assertEquals(FndFramework.BASE, f.getType());
      // The start-up time is positive, not in the future, and the same on a second call.
      long start = f.getStartupTime();
      assertTrue(start > 0 && start <= System.currentTimeMillis());
      assertEquals(start, f.getStartupTime());
      FndContext c = f.newContext();
      assertSame(FndRemoteContext.class, c.getClass());
      assertNotSame(c, f.newContext());
   }

   @Test
   public void checkLibraryVersionComparesManifests()
   {
      FndFramework f = FndFramework.getFramework();
      // The framework's own class is compared with itself, so the versions match and nothing is
      // thrown.
      f.checkLibraryVersion(FndFramework.class, "/ifs/fnd/base/FndFramework.class", "JSF");
      // a library that is not there is skipped
      f.checkLibraryVersion(FndFramework.class, "/no/such/Library.class", "None");
      // so is a class directory without a manifest (the test classes)
      f.checkLibraryVersion(FndFrameworkTest.class, "/ifs/fnd/base/FndFrameworkTest.class", "Tests");
      // JUnit's jar carries Implementation-Version 4.13.2
      try
      {
         f.checkLibraryVersion(Test.class, "/org/junit/Test.class", "JUnit");
         fail("no exception for a different version");
      }
      catch (RuntimeException e)
      {
         // A mismatch ends in a RuntimeException with this exact message.
         assertEquals("Different JSF library versions!", e.getMessage());
      }
   }
}
