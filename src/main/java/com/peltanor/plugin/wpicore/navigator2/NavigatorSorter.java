package com.peltanor.plugin.wpicore.navigator2;

import com.peltanor.plugin.wpicore.navigator2.resources.NavigatorResource;
import com.dalvinia.util.StringUtils;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

/**
 * Orders Navigator elements by category first, then by timestamp or name within a category, as
 * described below.
 */
class NavigatorSorter extends ViewerSorter
   {
   /***
    *  The present sort of categories in the navigator is as follows:
    *  Browser Testcases
    *  Testcases
    *  Datasets
    *  Load Configurations
    *  Reports
    *  Testcase Reports
    *  Baseline Reports
    *  Load Test Reports
    *  Trash
    *
    *  All other elements fall into category 0 and sort first.
    ***/

   // The sort order of categories of elements.  Elements
   // with a lower category have higher priority in the sort
   // than their siblings with a higher category.

   public int category(Object element)
      {
      // Anything that is not a NavigatorResource, and any type not listed here such as ROOT or
      // REPOSITORY, gets category 0 and sorts before all listed containers.
      if (element instanceof NavigatorResource)
         {
         switch (((NavigatorResource)element).getType())
            {
            case TESTCASES:
               return 2;

            case DATASETS:
               return 3;

            case LOAD_CONFIGURATIONS:
               return 4;

            case REPORTS:
               return 5;

            case TESTCASE_REPORTS:
               return 6;

            case BASELINE_REPORTS:
               return 7;

            case LOAD_TEST_REPORTS:
               return 8;

            // The order of cases does not matter, only the returned number does; BROWSER_TESTCASES
            // returns 1, so it sorts above TESTCASES.
            case BROWSER_TESTCASES:
               return 1;

            case TRASH:
               return 9;

            default:
               break;
            }
         }

      return 0;
      }


   /***
    *  Within the same category, resources without a timestamp come first, sorted
    *  naturally by name; the rest are sorted by creation timestamp.
    ***/
   public int compare(final Viewer viewer, Object e1, Object e2)
      {
      int categoryOrder = (Integer.valueOf(category(e1))).compareTo(Integer.valueOf(category(e2)));
      // Same category but not both NavigatorResource: fall back to the ViewerSorter default, which
      // orders by label text.
      if (categoryOrder != 0)
         return categoryOrder;
      else if (e1 instanceof NavigatorResource && e2 instanceof NavigatorResource)
         {
         NavigatorResource nr1 = (NavigatorResource)e1;
         NavigatorResource nr2 = (NavigatorResource)e2;

         // In a mixed pair the resource without a timestamp always sorts first; two timestamped
         // resources sort oldest creation time first.
         if (nr1.getSortOrder() == NavigatorResource.SortOrder.WITHOUT_TIMESTAMP &&
               nr2.getSortOrder() == NavigatorResource.SortOrder.WITHOUT_TIMESTAMP)
            return StringUtils.naturalCompare(nr1.getName(), nr2.getName());
         else if (nr1.getSortOrder() == NavigatorResource.SortOrder.WITHOUT_TIMESTAMP)
            return -1;
         else if (nr2.getSortOrder() == NavigatorResource.SortOrder.WITHOUT_TIMESTAMP)
            return 1;
         else
            return Long.valueOf(nr1.getMetadata().getCreationTimestamp())
                  .compareTo(Long.valueOf(nr2.getMetadata().getCreationTimestamp()));
         }
      else
         return super.compare(viewer, e1, e2);
      }
   }
