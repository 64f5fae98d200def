// Stand-in for the host platform's class: the parameters of a bill type; the stand-in holds the
// mobile list's F7 settings, none set (the caller's defaults apply).
package kd.bos.entity.param;

public class BillParam {
    private final MobileListF7Config mobileListF7Config = new MobileListF7Config();

    public MobileListF7Config getMobileListF7Config() {
        return mobileListF7Config;
    }

    /** How a bill's mobile list shows its rows when picked from. */
    public static class MobileListF7Config {
        private String primaryField;
        private String secondField;
        private String iconField;
        private boolean showModal;
        private int pageRow = 20;

        public String getPrimaryField() {
            return primaryField;
        }

        public String getSecondField() {
            return secondField;
        }

        public String getIconField() {
            return iconField;
        }

        public boolean isShowModal() {
            return showModal;
        }

        public int getPageRow() {
            return pageRow;
        }
    }
}
