package ru.melvabex.kassa.service.kkm;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

import ru.melvabex.kassa.dto.Receipt;

/**
 * Reads the pending retail receipts: shipped, of a fiscal operation and without a fiscal document.
 */
@Service
@RequiredArgsConstructor
public class ReceiptService {

    private static final int SHIPPED = 1;
    private static final int FISCAL_SALE = 1;
    private static final int FISCAL_RETURN = 2;

    private final JdbcTemplate jdbcTemplate;

    private static final String PENDING_RECEIPTS_SQL =
            """
            select roh.roznica_outcome_head_id, roh.outcome_date_sale, roh.operation_id, op.fiscal_flag,
                   roh.roznica_pay_type_id, roh.phone_or_email, roh.outcome_comment, roh.head_str,
                   roh.footer_str, emp.employ_name, p.marking_subject_id
              from organiz.t_roznica_outcome_head roh
              join organiz.t_operation op on op.operation_id = roh.operation_id
              left join organiz.t_employ emp on emp.employ_id = roh.employ_id
              left join organiz.t_owner ow on ow.owner_id = roh.owner_id
              left join organiz.t_partner p on p.partner_id = ow.partner_id
             where nvl(roh.otgruz_flag, 0) = ?
               and op.fiscal_flag in (?, ?)
               and not exists (select 1 from organiz.t_fiscal_doc_head fdh
                                where fdh.roznica_outcome_head_id = roh.roznica_outcome_head_id)
             order by roh.outcome_date_sale, roh.roznica_outcome_head_id""";

    private static final String POSITIONS_SQL =
            """
            select ro.roznica_outcome_id, ro.goods_name, ro.quantity, ro.price, ro.outcome_sum,
                   ro.datamatrix, ro.gis_mt_flag, ro.product_in_pack, ro.req_id, ro.req_timestamp,
                   ro.inst, ro.version, ro.is_online, i.ext_partner_id, i.ext_income_nds_size
              from organiz.t_roznica_outcome ro
              left join organiz.t_income i on i.income_id = ro.income_id
             where ro.roznica_outcome_head_id = ?
             order by ro.roznica_outcome_id""";

    /**
     * Pending receipts, oldest first, with their positions; both sums start as the positions'
     * total.
     */
    public List<Receipt> getReceipts() {
        List<Receipt> receipts = jdbcTemplate.query(PENDING_RECEIPTS_SQL, (rs, i) -> toReceipt(rs),
                SHIPPED, FISCAL_SALE, FISCAL_RETURN);
        for (Receipt receipt : receipts) {
            receipt.setPositions(jdbcTemplate.query(POSITIONS_SQL, (rs, i) -> toPosition(rs, receipt), receipt.getId()));
            double sum = receipt.getPositions().stream().mapToDouble(Receipt.Position::getSum).sum();
            receipt.setOriginalSum(sum);
            receipt.setReducedSum(sum);
        }
        return receipts;
    }

    private Receipt toReceipt(ResultSet rs) throws SQLException {
        Receipt receipt = new Receipt();
        receipt.setId(rs.getLong("roznica_outcome_head_id"));
        receipt.setDate(rs.getTimestamp("outcome_date_sale").toLocalDateTime());
        receipt.setOperationId(rs.getLong("operation_id"));
        receipt.setOperationCode(rs.getLong("fiscal_flag"));
        receipt.setPayTypeId(rs.getObject("roznica_pay_type_id") == null ? null : rs.getLong("roznica_pay_type_id"));
        receipt.setPhoneOrEmail(rs.getString("phone_or_email"));
        receipt.setComment(rs.getString("outcome_comment"));
        receipt.setHeadStr(rs.getString("head_str"));
        receipt.setFooterStr(rs.getString("footer_str"));
        receipt.setEmployName(rs.getString("employ_name"));
        receipt.setMarkingSubjectId(rs.getString("marking_subject_id"));
        return receipt;
    }

    private Receipt.Position toPosition(ResultSet rs, Receipt receipt) throws SQLException {
        Receipt.Position position = new Receipt.Position();
        position.setId(rs.getLong("roznica_outcome_id"));
        position.setReceipt(receipt);
        position.setName(rs.getString("goods_name"));
        position.setQuantity(rs.getDouble("quantity"));
        position.setPrice(rs.getDouble("price"));
        position.setSum(rs.getDouble("outcome_sum"));
        position.setOriginalSum(position.getSum());
        position.setDatamatrix(rs.getString("datamatrix"));
        position.setGisMt(rs.getInt("gis_mt_flag") == 1);
        position.setProductInPack(rs.getObject("product_in_pack") == null ? null : rs.getInt("product_in_pack"));
        position.setReqId(rs.getString("req_id"));
        position.setReqTimestamp(rs.getString("req_timestamp"));
        position.setInst(rs.getString("inst"));
        position.setVersion(rs.getString("version"));
        position.setOnline(rs.getInt("is_online") == 1);
        position.setPartnerId(rs.getObject("ext_partner_id") == null ? null : rs.getInt("ext_partner_id"));
        position.setNdsSize(rs.getObject("ext_income_nds_size") == null ? null : rs.getInt("ext_income_nds_size"));
        return position;
    }
}
