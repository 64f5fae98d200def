/*
 * After conversion, adds two copies of every converted target bill to the target data set, naming
 * each copy with the original bill number plus the suffix 1 or 2. Copy indexes continue after the
 * existing entities, so three bills yield six copies indexed 3 to 8.
 */
package kd.bos.form.plugin.botp.test;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;

public class TestConvertPluginForDevSplitBillPlugin extends AbstractConvertPlugIn {

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(this.getTgtMainType().getName());

        int dataIndex = billDataEntitys.length;
        List<ExtendedDataEntity> copyDataEntitys = new ArrayList<>();

        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            DynamicObject billObj = billDataEntity.getDataEntity();

            for (int i = 1; i <= 2; i++) {
                DynamicObject copyObj = (DynamicObject) OrmUtils.clone(billObj, false, true);
                copyObj.set("billno", billObj.getString("billno") + i);

                copyDataEntitys.add(new ExtendedDataEntity(copyObj,dataIndex++,0));
            }
        }

        // Copies are collected first and added in one call after the loop, leaving the array being
        // iterated unchanged.
        e.getTargetExtDataEntitySet().AddExtendedDataEntities(this.getTgtMainType().getName(),copyDataEntitys);
    }
}
