/*
 * Presents one set of static queries over two kinds of native menu handle, public menu items and
 * private user menu entries, so that callers can walk either tree without checking which kind they
 * hold. Each method tests NVMenuItem first and NVPrivateUserMenu second, then forwards to the
 * matching native accessor. A handle that neither class recognizes yields null, 0 or false. No
 * state is kept between calls.
 */
package com.obvavia.longrange;

import android.graphics.Bitmap;

import com.obvavia.AppResourceManager;
import com.obvavia.Application;
import com.obvavia.ReferenceCountedObjectTracker;

/**
 * Gives uniform access to public menu items ({@link NVMenuItem}) and private user menu
 * objects ({@link NVPrivateUserMenu}).
 */
public class MenuModelAdapter
    {
    public static String getMenuTitle(long menu)
        {
        if(NVMenuItem.isInstanceOf(menu))
            {
            return NVMenuItem.getText(menu);
            }
        else
        if(NVPrivateUserMenu.isInstanceOf(menu))
            {
            return NVPrivateUserMenu.getMenuText(menu);
            }
        return null;
        }

    public static String getMenuIconName(long menu)
        {
        if(NVMenuItem.isInstanceOf(menu))
            {
            return NVMenuItem.getImage(menu);
            }
        else
        if(NVPrivateUserMenu.isInstanceOf(menu))
            {
            return NVPrivateUserMenu.getMenuIcon(menu);
            }
        return null;
        }

    /**
     * Public items load their named image through the resource manager at the device density and
     * register it with the given tracker. Private entries only map four fixed icon names, compared
     * ignoring case, to bundled drawables. Any other private name, or a null one, returns null,
     * and the tracker is not used.
     */
    public static Bitmap getMenuIcon(long menu, ReferenceCountedObjectTracker<Bitmap> referenceCountedObjectTracker)
        {
        Bitmap icon = null;

        if(NVMenuItem.isInstanceOf(menu))
            {
            String name = NVMenuItem.getImage(menu);
            icon = Sys.getResourceManager().getBitmapForDensity(name, Application.getDensityDPI(), referenceCountedObjectTracker);
            }
        else
        if(NVPrivateUserMenu.isInstanceOf(menu))
            {
            String name = NVPrivateUserMenu.getMenuIcon(menu);
            if(name != null)
                {
                if(name.equalsIgnoreCase("cloudbig"))
                    {
                    icon = AppResourceManager.getBitmap(R.drawable.cloudbig, 0);
                    }
                else
                if(name.equalsIgnoreCase("terminalbig"))
                    {
                    icon = AppResourceManager.getBitmap(R.drawable.terminalbig, 0);
                    }
                else
                if(name.equalsIgnoreCase("folderbig"))
                    {
                    icon = AppResourceManager.getBitmap(R.drawable.folderbig, 0);
                    }
                else
                if(name.equalsIgnoreCase("filetransferbig"))
                    {
                    icon = AppResourceManager.getBitmap(R.drawable.filetransferbig, 0);
                    }
                }
            }

        return icon;
        }

    public static boolean menuHasChildren(long menu)
        {
        boolean has = false;

        if(NVMenuItem.isInstanceOf(menu))
            {
            has = NVMenuItem.hasChildren(menu);
            }
        else
        if(NVPrivateUserMenu.isInstanceOf(menu))
            {
            // Private entries report a child count rather than a flag, so having children means a
            // count above zero.
            has = (NVPrivateUserMenu.getMenuChildNumber(menu) > 0);
            }

        return has;
        }

    /**
     * Returns 0 for an unrecognized handle, which matches the false returned by menuHasChildren.
     */
    public static int getMenuChildrenCount(long menu)
        {
        int childCount = 0;

        if(NVMenuItem.isInstanceOf(menu))
            {
            childCount = NVMenuItem.getChildCount(menu);
            }
        else
        if(NVPrivateUserMenu.isInstanceOf(menu))
            {
            childCount = NVPrivateUserMenu.getMenuChildNumber(menu);
            }

        return childCount;
        }

    /**
     * Public menus cannot be edited, so only private entries delete a child, and a negative index
     * is dropped before it reaches native code.
     */
    public static void deleteMenuChildAtIndex(long menu, int index)
        {
        if(NVMenuItem.isInstanceOf(menu))
            {
            // deleting public menu items is not supported
            }
        else
        if(NVPrivateUserMenu.isInstanceOf(menu))
            {
            if(index >= 0)
                {
                NVPrivateUserMenu.deleteMenuChildAtIndex(menu, index);
                }
            }
        }

    /**
     * Returns handle 0 when the parent is of neither kind.
     */
    public static long getMenuChildAtIndex(long menu, int index)
        {
        long retMenu = 0;

        if(NVMenuItem.isInstanceOf(menu))
            {
            retMenu = NVMenuItem.getChildAtIndex(menu, index);
            }
        else
            if(NVPrivateUserMenu.isInstanceOf(menu))
            {
            retMenu = NVPrivateUserMenu.getMenuChildAtIndex(menu, index);
            }

        return retMenu;
        }

    /**
     * Only public items carry a hidden flag; private entries are always reported as visible.
     */
    public static boolean isMenuHiden(long menu)
        {
        boolean hidden = false;

        if(NVMenuItem.isInstanceOf(menu))
            {
            hidden = NVMenuItem.isHidden(menu);
            }
        else
        if(NVPrivateUserMenu.isInstanceOf(menu))
            {
            hidden = false;
            }

        return hidden;
        }

    /**
     * Tells whether a menu could hold children rather than whether it does. Every public item
     * answers true, while a private entry answers true only when it is a folder.
     */
    public static boolean canMenuHasChildren(long menu)
        {
        boolean can = false;

        if(NVMenuItem.isInstanceOf(menu))
            {
            can = true;
            }
        else
            if(NVPrivateUserMenu.isInstanceOf(menu))
            {
            can = NVPrivateUserMenu.isFolder(menu);
            }

        return can;
        }
    }
